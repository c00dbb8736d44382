/*
 * Loads hot-fix patches at app start: it loads a bundled default dex, reads a saved JSON patch
 * list from shared preferences, and for each jar or so entry either verifies and loads the local
 * file or schedules a download. init drives the whole flow: log setup, then the default dex, then
 * parsePatch filling jarPatch/soPatch, then applyPatches, which calls loadPatchSo and
 * loadPatchJar. Each step records a short code in loadResults and may set jarFailed or soFailed.
 * getPatchState folds those flags into one number, which is saved so the next run can skip
 * patches. init must run first, because path getters and reads depend on context and prefs.
 */
package com.tencent.ysdk.framework.hotfix.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.tencent.ysdk.framework.hotfix.PatchInfo;
import com.tencent.ysdk.framework.hotfix.libs.AssetCopier;
import com.tencent.ysdk.framework.hotfix.libs.SignatureDecoder;
import com.tencent.ysdk.libware.download.DownloadManager;
import com.tencent.ysdk.libware.encrypt.Md5Util;
import com.tencent.ysdk.libware.file.Logger;
import com.tencent.ysdk.libware.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热更新机制
 */
public class PatchManager {
	
	/*
	 * 当前YSDK版本号
	 */
	private final static  String YSDK_VERSION = "1.3.9";

	private Context context = null;
	private SharedPreferences prefs = null;
	
	/*
	 * 下发的补丁简要信息
	 */
	private PatchInfo jarPatch = null;
	/**
	 * Set when a local patch jar fails version checking, dex loading or throws; an MD5 mismatch
	 * alone does not set it.
	 */
	private boolean jarFailed = false;
	private PatchInfo soPatch = null;
	/**
	 * Set by failures in loadPatchSo and also restored at init from the saved YSDK_PATCH_RESULT
	 * flag; when true, getPatchState returns 4 regardless of other state.
	 */
	private boolean soFailed = false;
	/**
	 * Result of loading the asset-copied default dex in init; only logged and recorded as
	 * defaultDex.
	 */
	private boolean defaultDexLoaded = false;
	
	/*
	 * 热更新细节过程记录
	 */
	private HashMap loadResults = new HashMap();
	
	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully built
	 * object to other threads.
	 */
	private static volatile PatchManager instance = null;
	/**
	 * Makes init a one-time operation; a second call logs an error and returns without touching
	 * any state.
	 */
	private boolean initialized =false;

	/**
	 * 获取双检锁单例
	 * 
	 * @return
	 */
	public static PatchManager getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both passed the outer check from each creating one.
		if (null == PatchManager.instance) {
			synchronized (PatchManager.class) {
				if (null == PatchManager.instance) {
					PatchManager.instance = new PatchManager();
				}
			}
		}

		return PatchManager.instance;
	}

	/**
	 * 从assert中读取ysdkconf相关配置
	 * @param fileName 文件名
	 * @param key 配置项
	 * @param defaultValue 读取失败时的默认值
	 * @return
	 */
	private String readAssetProperty(String fileName, String key, String defaultValue) {
		// Returns defaultValue when context is null, the key is absent or empty, or the asset
		// cannot be read; otherwise the trimmed value, so " 3 " becomes "3".
		InputStream inStream = null;

		if (null == context) {
			Logger.error("YSDK Fix", "readConfigFromFile context is null");
			return defaultValue;
		}

		String value = ""; 

		try {
			inStream = context.getResources().getAssets().open(fileName);
			Properties p = new Properties();
			p.load(inStream);
			value = p.getProperty(key, "");

			// getProperty with a "" default never yields null here, so the length test is what
			// catches a missing key.
			if (null == value || 0 == value.length()) {
				Logger.debug("YSDK Fix", "no key: " + key);
				return defaultValue;
			}

			value = value.trim();

		} catch (IOException e) {
			e.printStackTrace();
			return defaultValue;
		} finally {
			if (null != inStream) {
				try {
					inStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	
	//检查jar或者so文件是否存在，目前只是检查文件存在就行了
	private boolean checkFileExist(String file) {
		// Existence is the only test; content is verified later in loadPatchSo or loadPatchJar.
		Logger.debug("YSDK Fix", "checkFileExist");
		
		File jar = new File(file);
		if (jar.exists()) {
			Logger.debug("YSDK Fix", "File exists:" + jar.getAbsolutePath());
		} else {
			Logger.debug("YSDK Fix", "File not found:" + file);
			return false;
		}
		return true;
	}

	/**
	 * 初始化日志系统
	 * @param context
	 */
	private void initLogConfig(Context context) {

		// Falls back to level "1" and an empty app id when ysdkconf.ini lacks them.
		String YSDK_LOG_LEVEL = readAssetProperty("ysdkconf.ini", "YSDK_LOG_LEVEL", String.valueOf(1));
		String QQ_APP_ID = readAssetProperty("ysdkconf.ini", "QQ_APP_ID", "");

		Logger.init(context, QQ_APP_ID, YSDK_LOG_LEVEL);
	}
	
	/**
	 * 解析本地和下发的补丁信息，填充PatchInfo
	 * @param patchInfo
	 */
	private void parsePatch(String patchInfo) {

		try {
			
			// Each array element becomes a PatchInfo sorted by file-name suffix: "x.jar" goes to
			// jarPatch, "x.so" to soPatch, and a later entry of the same kind replaces an earlier
			// one. Other suffixes are recorded as badFile and skipped. A JSON error stops the
			// loop, but entries already assigned stay set.
			Logger.debug(patchInfo);
			//1.解析获取jar和so文件
			JSONArray jsArray = new JSONArray(patchInfo);
            
			for (int i = 0; i < jsArray.length(); ++i) {
				
                JSONObject object = jsArray.getJSONObject(i);
                PatchInfo pch = new PatchInfo(object);
                
                if (pch.fileName.endsWith("jar")) {
        			jarPatch = pch;
        		} else if (pch.fileName.endsWith("so")) {
        			soPatch = pch;
        		} else {
        			Logger.error("YSDK Fix", "parsePatch bad file type");
        			
        			loadResults.put("parsePatch","badFile");
        			continue;
        		}
            }
            
		} catch (Exception e) {
			Logger.error("YSDK Fix", "parsePatch exception");
			e.printStackTrace();
			loadResults.put("parsePatch","exception");
		}
		return;
	}

	
	private void checkFixInfo() {
		try {
			// Reflectively creates FixInfo and logs what its testFix returns next to the built-in
			// version and tag; any failure is only logged.
			Logger.debug("YSDK Fix", "testResult");
			
			Class<?> clazz = Class.forName("com.tencent.ysdk.framework.hotfix.FixInfo");
			Object object = clazz.newInstance();
			Method method = clazz.getDeclaredMethod("testFix");
			String dexStr = (String) method.invoke(object);
			
			Logger.debug("YSDK Fix", "YSDK DEX:" + dexStr);
			Logger.debug("YSDK Fix", "YSDK Origion Version:" + getVersion());
			Logger.debug("YSDK Fix", "YSDK Origion Tag:" + getVersionTag());
			
			return;
		}catch (Exception ex) {
			Logger.debug("YSDK Fix", "testResult Exception");
			ex.printStackTrace();
		}
	}

	/**
	 * 加载默认的so文件
	 */
	private void loadDefaultSo() {
		// System.loadLibrary("YSDK") resolves libYSDK.so from the app's native library directory;
		// link errors are caught so a missing library does not stop init.
		Logger.debug("YSDK Fix", "loadDefaultSo");

		try {
			
			System.loadLibrary("YSDK");
			Logger.debug("YSDK Fix", "YSDKSo module is OK");
		
		} catch (Exception | UnsatisfiedLinkError ex) {
			ex.printStackTrace();
			Logger.debug("YSDK Fix", "YSDKSo module is bad");
		}
	}

	private void loadPatchSo() {
		// Verification has two steps. The file's MD5 must match the decoded fileSignature. Then
		// MD5(decodedMd5 + "1.3.9") must match versionSignature, which ties a patch to this SDK
		// version. loadSo codes are "1" for loaded, "2" for a version mismatch, "3" for an MD5
		// mismatch and "0" when System.load throws a link error.
		Logger.debug("YSDK Fix", "loadPatchSo");
		String soName = getSoPath();
		File file = new File(soName);
		boolean needDownLoad = false;
			
		try {
			if (file.exists()) {
				//1.检查md5是否正确 ,下发的sign是加密过的,先解密
				String fileMd5 = Md5Util.getFileMd5(file);
				String cloudFileMd5 = SignatureDecoder.decode(soPatch.fileSignature);
				if (fileMd5.equalsIgnoreCase(cloudFileMd5)) {
					Logger.debug("YSDK Fix", "file exist:" + soPatch.fileName);
					
					//2.检查版本号，文件md5+版本号的md5与下发的文件头部的版本号尾部md5对比
					String vsig = cloudFileMd5 + YSDK_VERSION;
					
					String verSign = Md5Util.getMd5(vsig);
					if (verSign.equalsIgnoreCase(soPatch.versionSignature)) {
						Logger.debug("YSDK Fix", "file is ok, try to load");
						
						System.load(file.getAbsolutePath());
						loadResults.put("loadSo", "1");
					} else {
						Logger.warn("YSDK Fix", "file is bad, version is not good");
						needDownLoad = true;
						 //移除该文件
						file.delete();
						loadDefaultSo(); //尝试加载默认的so
						soFailed = true;
						loadResults.put("loadSo", "2");
					}
				} else {
					Logger.warn("YSDK Fix", "file is bad, sig is bad");
					 //移除该文件
					file.delete();
					loadDefaultSo(); //尝试加载默认的so
					loadResults.put("loadSo", "3");
					needDownLoad = true;
						
				}
			}else {
				Logger.debug("YSDK Fix", "File not found");
				needDownLoad = true;
			}
		}catch (UnsatisfiedLinkError err) {
			Logger.debug("YSDK Fix", "load so  is bad,so is not good");
			soFailed = true;
			//移除该文件
			file.delete();
			//尝试加载默认的so
			loadDefaultSo();
			err.printStackTrace();
			loadResults.put("loadSo", "0");
		} catch (Exception ex) {
			ex.printStackTrace();
			needDownLoad = true;
		}
		// Downloads to the same path that is later loaded, passing the decoded MD5 as the expected
		// hash; download errors are only printed.
		if (needDownLoad) {
			//下载补丁
			try {
				DownloadManager.getInstance().download(new URL(soPatch.downloadUrl), getSoPath(),
						SignatureDecoder.decode(soPatch.fileSignature));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	private void loadPatchJar() {
		// Uses the same two checks as loadPatchSo, then asks DexLoader to load the dex, expecting
		// it to provide FixInfo. loadJar codes are "1" for ok, "0" for a load failure or
		// exception, "2" for a version mismatch and "3" for an MD5 mismatch. Only a missing file,
		// an MD5 mismatch or an exception leads to a new download; a version mismatch or a load
		// failure just deletes the file.
		Logger.debug("YSDK Fix", "loadPatchJar");
		boolean needDownLoad = false;
		File file = new File(getJarPath());
		try {
			if (file.exists()) {
				//1.检查md5是否正确
				String fileMd5 = Md5Util.getFileMd5(file);
				String cloudFileMd5 = SignatureDecoder.decode(jarPatch.fileSignature);
				if (fileMd5.equalsIgnoreCase(cloudFileMd5)) {
					Logger.debug("YSDK Fix", "file exist:" + jarPatch.fileName);
					
					//2.检查版本号，文件md5+版本号的md5与下发的文件头部的版本号尾部md5对比
					String vsig = cloudFileMd5 + YSDK_VERSION;
					
					String verSign = Md5Util.getMd5(vsig);				
					if (verSign.equalsIgnoreCase(jarPatch.versionSignature)) {
						Logger.debug("YSDK Fix", "file is ok, try to load");
						//3.载入dex
						boolean isOK = DexLoader.loadDex(context, file.getAbsolutePath(), "com.tencent.ysdk.framework.hotfix.FixInfo");
						if (isOK) {
							Logger.debug("fixResult is ok");
							loadResults.put("loadJar", "1");
						} else {
							jarFailed = true;
							Logger.warn("fixResult is bad");
							 //移除该文件
							file.delete();
							loadResults.put("loadJar", "0");
						}
					} else {
						jarFailed = true;
						Logger.warn("YSDK Fix", "file is bad, version is not good");
						Logger.warn("YSDK Fix", "vsig:" + verSign);
						Logger.warn("YSDK Fix", "cloud vsig:" + jarPatch.versionSignature);
						
						 //移除该文件
						file.delete();
						loadResults.put("loadJar", "2");
						
					}
				} else {
					//文件md5不对
					Logger.debug("YSDK Fix", "cloud md5 is bad,cloudFileMd5:" + cloudFileMd5 + ";fileMd5:" + fileMd5);
					//移除该文件
					file.delete();
					loadResults.put("loadJar", "3");
					needDownLoad = true;
				}
			}else {
				Logger.debug("YSDK Fix", "file not exist");
				needDownLoad = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			jarFailed = true;
			// An exception may come before the file is checked, so it is deleted only if present
			// before a re-download.
			if(file.exists()){
				 //移除该文件
				file.delete();
			}
			needDownLoad = true;
			loadResults.put("loadJar", "0");
		} 
		if (needDownLoad) {
			//下载补丁
			try {
				Logger.debug("YSDK Fix", "download new file ");
				DownloadManager.getInstance().download(new URL(jarPatch.downloadUrl), getJarPath(), SignatureDecoder.decode(jarPatch.fileSignature));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 载入当前补丁信息
	 */
	private void applyPatches(){
		// Both patch kinds share one try, so an exception in the so section, such as a malformed
		// download URL, skips the jar section.
		try{
			if(soPatch != null){
				String soFilePath = getSoPath();
				// updateType 1 or 3 means load the local file or download it; 2 means delete the
				// local patch; any other value is recorded as badUpdateType.
				if (1 == soPatch.updateType || 3 == soPatch.updateType) {
					boolean isExist = checkFileExist(soFilePath);
					if(isExist){
						// 加载补丁
						loadPatchSo();
					}else{
						// 下载补丁
						Logger.error("YSDK Fix", "file not exist");
						// The default library is loaded before the download starts, so this run
						// has a working library; the downloaded file is only used when
						// applyPatches runs again.
						loadDefaultSo();
						String cloudFileMd5 = SignatureDecoder.decode(soPatch.fileSignature);
						DownloadManager.getInstance().download(new URL(soPatch.downloadUrl), soFilePath, cloudFileMd5);
					}
				} else if(2 == soPatch.updateType){
					 //删除该文件
					File file = new File(soFilePath);
					file.delete();
					// For the so patch, every branch other than a successful loadPatchSo loads the
					// default library instead.
					loadDefaultSo();
				}else{
					Logger.error("YSDK Fix", "unknow file update type:" + soPatch.updateType);
					loadResults.put("loadFix","badUpdateType:" + soPatch.updateType);
					loadDefaultSo();
				}
			}else{
				Logger.debug("YSDK Fix", "not so fix");
				//加载默认库
				loadDefaultSo();
			}
			
			Logger.debug("YSDK Fix", "mLoadDefaultDexIsOK:" + defaultDexLoaded);
			
			if(jarPatch != null){
				String jarFilePath = getJarPath();
				if (1 == jarPatch.updateType || 3 == jarPatch.updateType ) {
					boolean isExist = checkFileExist(jarFilePath);
					if(isExist){
						// 加载补丁
						loadPatchJar();
					}else{
						// 下载补丁
						Logger.error("YSDK Fix", "file not exist");
						String cloudFileMd5 = SignatureDecoder.decode(jarPatch.fileSignature);
						DownloadManager.getInstance().download(new URL(jarPatch.downloadUrl), jarFilePath, cloudFileMd5);
					}
					
				} else if(2 == jarPatch.updateType){
					 //删除该文件
					File file = new File(jarFilePath);
					// Deleting the jar does not unload a dex already loaded in this process.
					file.delete();
				}else{
					Logger.error("YSDK Fix", "unknow file update type" + jarPatch.updateType);
					loadResults.put("loadFix","badUpdateType:" + jarPatch.updateType);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 显示当前保存的补丁信息
	 */
	private void printPatchInfo() {
		Logger.debug("YSDK Fix", " ===================print patch start ===================");
		
		String patchInfo = getSavedPatchInfo();
		if (StringUtil.isEmpty(patchInfo)) {
			Logger.debug("YSDK Fix", "null");
		} else {
			Logger.debug("YSDK Fix", patchInfo);
		}
		Logger.debug("YSDK Fix", " ===================print patch end ===================");
	}
	/**
	 * Stamped when init starts; not read elsewhere in this class.
	 */
	public  static long initTimeMillis;
	
	/**
	 * 适于YSDK接入方
	 */
	public void init(Context context) {
		// android.util.Log is used here because Logger is configured only later, by initLogConfig.
		Log.d("YSDK Fix", "init start");
		if(initialized){
			Log.e("YSDK Fix", "fix has been init");
			return ;
		}
		initialized = true;
		this.context = context;
		initTimeMillis = System.currentTimeMillis();
		
		// context must already be assigned, or readAssetProperty returns only defaults.
		initLogConfig(this.context);
		
		prefs = context.getSharedPreferences("YSDK_PATCH", Context.MODE_PRIVATE);
		// Below API level 10 nothing is loaded, not even the default library; the skip flag is
		// still written below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {  
			try {
				//1.加载默认dex
				File f = new File(context.getDir("dex", Context.MODE_PRIVATE), "ysdk_hackdex.jar");
				AssetCopier.copyAsset(context, f, "ysdk_hackdex.jar");

				String defaultJar = f.getAbsolutePath();
				defaultDexLoaded = DexLoader.loadDex(context, defaultJar,
						"com.tencent.ysdk.framework.hotfix.impl.Fix");
				this.loadResults.put("defaultDex", defaultDexLoaded ? "1" : "0" );
				
				//2.读取保存的补丁信息
				String patchInfo = getSavedPatchInfo();
				
				// A true value here means the previous run ended with a nonzero patch state.
				if(prefs.contains("YSDK_PATCH_RESULT")){
					soFailed = prefs.getBoolean("YSDK_PATCH_RESULT", false);
				}
				
				Logger.warn("YSDK_DOCTOR", "mShouldSkipLoadPatchSoNextTime current value:" + soFailed);
				
				//如果当前dsc中有热更保存，则执行
				if (!StringUtil.isEmpty(patchInfo)) {
					this.loadResults.put("hasFix","1");
					// 显示补丁信息
					printPatchInfo();
					// After a failing previous run, this run loads only the default library and
					// ignores the saved patches.
					if(soFailed){
						Logger.debug("YSDK_DOCTOR", "last patch is bas skipped");
						loadDefaultSo();
						this.loadResults.put("skipFix","1");
					}else{
						//3.解析下发的补丁信息
						parsePatch(patchInfo);
						//4.应用补丁
						applyPatches();
						this.loadResults.put("skipFix","0");
					}
				} else {
					this.loadResults.put("hasFix","0");
					Logger.debug("YSDK Fix", "patchInfo is null");
					loadDefaultSo();
				}
			} catch (Exception ex) {
				Logger.debug("YSDK Fix", "init Exception");
				ex.printStackTrace();
			}
		} else {
			Logger.debug("YSDK Fix", "SDK_INT is low:" + Build.VERSION.SDK_INT);
		}
		
		//判断是否需要在下次启动的时候跳过dex和so的加载
		setSkipPatchNextTime(getPatchState() > 0);
		checkFixInfo();
		Logger.debug("YSDK Fix", "init end");
	}
	
	/**
	 * Falls back to getContext() for prefs if they are not yet open; commit writes the flag
	 * synchronously.
	 */
	protected void setSkipPatchNextTime(boolean value) {
		Logger.warn("YSDK_DOCTOR", "setSkipPatchNextTime current value:" + value);
		Logger.warn("YSDK_DOCTOR", "setSkipPatchNextTime origin value:" + soFailed);

		if(prefs == null){
			prefs = getContext().getSharedPreferences("YSDK_PATCH", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor prefEd = prefs.edit();
		prefEd.putBoolean("YSDK_PATCH_RESULT", value);
		prefEd.commit();
	}


	public static String getVersion() {
		return YSDK_VERSION;
	}

	public static String getVersionTag() {
		return "Tag_YSDK_1.3.9.137_917";
	}
	
	public Context getContext() {
		return context;
	}


	/**
	 * 最近一次加载补丁的状态
	 * 
	 * @return integer类型的状态码，0表示补丁无失败，
	 *         1表示so失败，2表示jar包失败，3表示so和jar包均失败，4表示so失败，跳过补丁
	 */
	public int getPatchState() {
		// Worked example: soFailed is false, jarPatch is set and jarFailed is true, so the status
		// is 0x2, which is 2; with no failures the status is 0.
		if (soFailed) {
			return 4;
		}
		boolean jarStatus = (jarPatch != null) && jarFailed;

		boolean soStatus = (soPatch != null) && soFailed;
		int status = 0;
		
		if (jarStatus) {
			status |= 0x2;
		}
		if (soStatus) {
			status |= 0x1;
		}

		return status;
	}

	/**
	 * Both paths use fixed names under the app files directory and need context set by init.
	 */
	public String getJarPath() {
		return context.getFilesDir().getAbsolutePath() + "/ysdk_patchdex.jar";
	}

	public String getSoPath() {
		return context.getFilesDir().getAbsolutePath() + "/libYSDK.so";
	}

	/**
	 * Returns "" before init has opened prefs, when the key is absent, or when reading throws.
	 */
	public String getSavedPatchInfo() {
		String patchInfo = "";
		try {
			if(prefs == null){
				return "";
			}
			if (prefs.contains("YSDK_PATCH_ITEM")) {
				patchInfo = prefs.getString("YSDK_PATCH_ITEM", "");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return patchInfo;
	}
	
	/**
	 * Returns the live map itself, so callers see later updates and can change it; keys include
	 * defaultDex, hasFix, skipFix, parsePatch, loadSo, loadJar and loadFix.
	 */
	public HashMap getLoadResults() {
		return loadResults;
	}
}
