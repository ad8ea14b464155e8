/*
 * Builds the app's HTTP requests with OkGo and wraps them as RxJava Observables that emit the
 * parsed body. The host comes from BuildConfig.ENV_TYPE: codes 1, 2, 5, 7, 9 and 11 share one
 * host, and every other code uses the other. The update-check and download URLs are formed from
 * that host. The version checks decode JSON through JsonConvert, while the status upload returns
 * the raw response text.
 */
package cn.com.bratetec.nzpos.server;

import cn.com.bratetec.nzpos.BuildConfig;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.model.ApkVersion;
import cn.com.bratetec.nzpos.model.VueResource;
import cn.com.bratetec.nzpos.tool.Preferences;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okrx2.adapter.ObservableBody;

import io.reactivex.Observable;

public class ServerApi {

    private static final String URL_CHEAK_APK_UPDATE = "/b-plats/api/app/native";
    private static final String URL_CHEAK_VUE_UPDATE = "/b-plats/api/app/resource";
    /**
     * Computed once when the class loads, so the download host stays fixed for the process;
     * getResourceUrl appends the path after path= without encoding it.
     */
    private static final String URL_DOWNLOAD_RESOURCE = getHost(BuildConfig.ENV_TYPE) + "/b-plats/api/app/download?path=";


    public static String getAdvertUrl(int envType) {
        // The same env codes as getHost's first group; within it, 11 and 7 get their own pages,
        // e.g. 7 gives the gzFlag=true variant.
        if (envType==1|| envType==5 || envType==2|| envType==7|| envType==9|| envType==11){
            if (envType==11){
                    return"http://203.0.113.11:9010/slideScreen/slideScreen.html?123";
            }else if (envType==7){

                // The trailing millisecond timestamp makes each returned URL differ between calls.
                return "http://ad.example?mobile&gzFlag=true&"+System.currentTimeMillis();
            }else {
                return "http://ad.example?mobile&"+System.currentTimeMillis();
            }
        }else if (envType==12){
            return "http://203.0.113.10:2996/slideScreen/slideScreen.html?123";
        }else if (envType==6){
            return "http://ad-test.example/pos_ad/?mobile&gzFlag=true&"+System.currentTimeMillis();
        }else {
            return "http://ad-test.example/pos_ad/?mobile&"+System.currentTimeMillis();
        }
    }

    public static String getResourceUrl(String filePath) {
        return URL_DOWNLOAD_RESOURCE + filePath;
    }

    /**
     * Sends the platform, package name and version code, and parses the reply into ApkVersion.
     */
    public static Observable<ApkVersion> checkApkUpdate() {
        return OkGo.<ApkVersion>get(getHost(BuildConfig.ENV_TYPE) + URL_CHEAK_APK_UPDATE)
                .params("os", "android")
                .params("pkg", AppConfig.AppPackageName)
                .params("code", AppConfig.AppVersionCode)
                .converter(new JsonConvert<ApkVersion>(ApkVersion.class)).adapt(new ObservableBody<ApkVersion>());
    }

    /**
     * The index param is the Vue version stored in Preferences, read each time this method is
     * called.
     */
    public static Observable<VueResource> checkVueResource() {
        return OkGo.<VueResource>get(getHost(BuildConfig.ENV_TYPE) + URL_CHEAK_VUE_UPDATE)
                .params("pkg", AppConfig.AppPackageName)
                .params("index", Preferences.getVueVersion())
                .converter(new JsonConvert<>(VueResource.class)).adapt(new ObservableBody<VueResource>());
    }

    public static Observable<String> updatePosStatus(String tenantId, String userAccount, String provinceName, String cityName, String districtName,String address,
                                                     double lat, double lon, int usedStatus) {
        // Unlike the other requests, this posts to a fixed address whatever ENV_TYPE is, and it
        // adds device fields from AppConfig to the caller's location and status.
        return OkGo.<String>post("http://203.0.113.10:2546/api/pos/save")
                .params("tenantId", tenantId)
                .params("userAccount", userAccount)
                .params("provinceName", provinceName)
                .params("cityName", cityName)
                .params("districtName", districtName)
                .params("address", address)
                .params("usedStatus", usedStatus)
                .params("deviceNo", AppConfig.ANDROID_ID)
                .params("modelType", AppConfig.MODEL)
                .params("latitude", lat)
                .params("longitude", lon)
                .params("packageName", AppConfig.AppPackageName)
                .params("versionCode", AppConfig.AppVersionCode)
                .params("systemDpi", AppConfig.appSystemDpi)
                .params("systemVersion", AppConfig.appSystemVersion)
                .converter(new StringConvert())
                .adapt(new ObservableBody<String>());
    }

    /**
     * E.g. ENV_TYPE 9 takes the first branch, while 6 and 12 fall to default even though
     * getAdvertUrl gives them their own pages.
     */
    private static String getHost(int envType) {
        switch (envType) {
            case 1:
            case 5:
            case 2:
            case 7:
            case 9:
            case 11:
               return "http://app-publisher.example";  //生产
            default:
              return "http://app-test.example";   //测试
        }
    }
}
