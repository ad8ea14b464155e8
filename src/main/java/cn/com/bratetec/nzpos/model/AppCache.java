/*
 * Single eager instance of process-wide values. Location fields are overwritten on every fix, and
 * the coordinates read 0.0 until the first fix arrives. The login fields are written separately
 * from the location fields.
 */
package cn.com.bratetec.nzpos.model;

/**
 * 运行期缓存：定位信息和登录信息
 */
public class AppCache {
    /**
     * Created when the class loads, so getCache never returns null.
     */
    private static final AppCache sCache = new AppCache();

    private String province;
    private String city;
    private String district;
    private String address;
    /**
     * Stays 0.0 until the first fix arrives.
     */
    private double latitude;
    private double longitude;
    /**
     * Set separately from the location fields and stays null until set.
     */
    private String loginName;
    private String tenantId;

    public static AppCache getCache() {
        return sCache;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
