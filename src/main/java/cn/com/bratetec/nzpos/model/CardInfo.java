/*
 * Identity card data passed to the page as JSON. Every field is a string and null until set, and
 * Gson's default settings leave null fields out of the output.
 */
package cn.com.bratetec.nzpos.model;

/**
 * 身份证信息，经 Gson 序列化后交给页面，字段名即 json 键
 */
public class CardInfo {
    /**
     * Field names are JSON keys, so renaming any field changes what the page receives.
     */
    private String userName;
    private String idNum;
    private String sex;
    private String nation;
    private String address;
    /**
     * Stores a path as text; no file is read or checked here.
     */
    private String imagePath;
    private String birthday;
    private String office;
    /**
     * Kept as received, with no date parsing.
     */
    private String validDate;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }
}
