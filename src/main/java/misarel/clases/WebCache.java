package misarel.clases;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Clase que administra el almacenamiento de informacion obtenida desde un servidor remoto
 * Dicha informacion, una vez obtenida se almacena y en futuros intentos es leida desde el dispositivo,
 * si es que no se encuentra registro esta se obtiene desde el servidor remoto
 * Lo anterior se consigue guardando cada archivo como un HASH obtenido desde direccion del recurso remoto
 * es decir, si se accede a una URL se obtiene su HASH (se utiliza MD5) y almacena/lee como nombre el HASH
 * generado
 */
public final class WebCache {

	private final static long		_expirationMinutesDefault 	= 24 * 60; // 24 horas
	private static boolean 			_cacheEnabled				= false;
	private File 					_cacheDir;
	private static WebCache			_instance					= new WebCache();	//Singleton
	private final Boolean 			_active 					= true;
	
	private WebCache(){}
	
	public static WebCache get(){		
		if(_instance == null){
			_instance = new WebCache();
		}
		return _instance;
	}
	
	
	/**
	 * Inicializa el cache
	 * Hay que manejar bien los permisos para guardar en disco
	 * @param ctx
	 */
	public void init(Context ctx){
		//Metodo (busqueda del directorio de cache)
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//Se busca el directorio de cache externo (sd)
			_cacheDir= new File(ctx.getExternalCacheDir(), "wcache");
		} else {
			//No se encontro directorio de cache externo (sd) se busca en directorio de cache interno (dispositivo)
			_cacheDir= new File(ctx.getCacheDir(), "wcache");
		}
		
		//Si no existe el directorio de cache se intenta crear
		if (!_cacheDir.exists()){
			if (!_cacheDir.mkdirs()) {
				_cacheEnabled = false;
			}else{
				_cacheEnabled = true;
			}
		}else{
			//Si existe el directorio de cache se encuentra en condiciones de almacenar informacion
			_cacheEnabled = true;
		}
		
		if(_cacheEnabled){
			log("Cache enabled at "+_cacheDir.getAbsolutePath());
		}else{
			log("Can't create cache folders");
		}
	}
	
	private String hashUrl(String url){
		String hash = null;
		
		try {
			//Se calcula el hash de la url con MD5
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(url.getBytes());
			byte messageDigest[] = md.digest();

			//Se obtiene forma hexadecimal del hash MD5
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			}
			hash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			//Si el calculo de hash falla se utiliza como hash la url sin caracteres comunes
			hash = url.replaceAll("[.:/,%?#&=]", "").replace("http", "");
		}
		
		return hash;
	}

	//Registro deshabilitado
	private static void log(String msg){
	}
	
	//FUNCIONES DE USO EXTERNO !!!
	public int clearCacheFolder() {
		int deletedFiles = 0;
		File[] listFiles = _cacheDir.listFiles();
		if (listFiles != null) {
			for (File file : listFiles){
				log("Limpiando archivo:"+ file.toString());
				file.delete();
			}
			deletedFiles = listFiles.length;
		}
		return deletedFiles;
	}
	
	public void sanitize() {
		File[] listFiles = _cacheDir.listFiles();
		if (listFiles != null) {
			long expire = (60*24)*7;
			for (File file : listFiles){
				if(isOldFile(file, expire)){
					log("Cleanning:"+ file.toString());
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Guarda informacion obtenida, en un archivo
	 * El archivo tiene de nombre el HASH del recurso remoto
	 * @param key (url)
	 * @param value (Informacion obtenida, en formato serializable)
	 */
	public void save(final String key, final Object value){
		
		if(_active){
				Thread thread = new Thread(){
	            	public void run(){
	            		ObjectOutputStream output = null;
	            		try{			
		            		String hashKey = hashUrl(key);
		            		File namefile = new File(_cacheDir, hashKey);
							if(!namefile.exists()){
								namefile.createNewFile();
							}	
							output = new ObjectOutputStream(new FileOutputStream(namefile));
							output.writeObject(value);
		            	} catch (FileNotFoundException e) {
		                	e.printStackTrace();
		            	} catch (IOException e) {
		                	e.printStackTrace();
		            	} finally {				            			
		            		closeSilently(output);
		            	}
	            	}
	        	};
	        	thread.start();
		}
	}
	
	/**
	 * Elimina el archivo de cache asociado a la key
	 * @param key
	 */
	public void remove(String key){
		
		try {
			String hashKey = hashUrl(key);
			File namefile = new File(_cacheDir, hashKey);
			if (namefile != null) {
				log("Remove cache for:"+hashKey);
				namefile.delete();
			}
		} catch (Exception e) {}
		
	}
	
	/**
	 * Obtiene la informacion desde un archivo
	 * Se utiliza la key (url) para obtener el nombre/hash del archivo
	 * Una vez obtenido el archivo se comprueba la antiguedad de este, si es
	 * mas antiguo no se toma en cuenta y se vuelve a obtener del servidor remoto
	 * @param key (url)
	 * @return
	 */
	public Object load(String key){
		
		return load(key, _expirationMinutesDefault);
	}
	
	public Object load(String key, long minutesOfExpire){
		
		if(!_active){return null;}
				
		String hashKey = hashUrl(key);
		File namefile = null;	
		try {			
			namefile = new File(_cacheDir, hashKey);	
    		if(!namefile.exists()){
    			log("Cache not found for:"+hashKey);
    			return null;
    		}
		} catch (Exception e) {
			log("Cache not found for:"+hashKey);
			e.printStackTrace();
    		return null;
		}
		
		log(String.format("Cache file:%s || size:%d", namefile.getAbsolutePath(), namefile.length()));
        if(isOldFile(namefile, minutesOfExpire)){
        	log("Expired:"+namefile.getAbsolutePath());
        	return null;
        }
		
        Object toReturn = null;
        ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(namefile));
			toReturn = input.readObject();
		} catch (EOFException e) {
			e.printStackTrace();			
			toReturn = null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			toReturn = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			toReturn = null;
		} catch (IOException e) {
			toReturn = null;
			e.printStackTrace();
		} finally {
			closeSilently(input);
		}				
		return toReturn;
	}
	
	/**
	 * Determina si un archivo es mas antiguo a los minutos especificados
	 * @param file
	 * @param minutesExpires
	 * @return
	 */
	private boolean isOldFile(File file, Long minutesExpires){
		boolean isOldFile = true;
		if(file.length() != 0){
			long lastModified = file.lastModified();
			Date now = new Date();
			long fileAge = (now.getTime() - lastModified) / 1000 / 60;
			if(fileAge < minutesExpires){
				isOldFile = false;
			}
		}
		return isOldFile;
	}
	
    private void closeSilently(Closeable closable) {
        if(closable != null){
            try {
                closable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
    }	
	
}
