/*
 * Holds seven cookie-related string values, each written by its setter and read back unchanged by
 * the matching getter, with no validation or conversion.
 */
package com.ralsadex.adsystem.info;

public class AdCookieInfo {
    /**
     * Every field starts null and keeps whatever string its setter was last given, so callers must
     * handle null for any value that was never set.
     */
    private String cookieCuv;
    private String cookieCduv;
    private String cookiePuv;
    private String cookieSuv;
    private String cookieCf;
    private String cookieSdf;
    private String cookieMzid;

    public void setCuv(String cuv) {
        cookieCuv = cuv;
    }

    public String getCuv() {
        return cookieCuv;
    }

    public void setCduv(String cduv) {
        cookieCduv = cduv;
    }

    public String getCduv() {
        return cookieCduv;
    }

    public void setPuv(String puv) {
        cookiePuv = puv;
    }

    public String getPuv() {
        return cookiePuv;
    }

    public void setSuv(String suv) {
        cookieSuv = suv;
    }

    public String getSuv() {
        return cookieSuv;
    }

    public void setCf(String cf) {
        cookieCf = cf;
    }

    public String getCf() {
        return cookieCf;
    }

    public void setSdf(String sdf) {
        cookieSdf = sdf;
    }

    public String getSdf() {
        return cookieSdf;
    }

    public void setMzid(String mzid) {
        cookieMzid = mzid;
    }

    public String getMzid() {
        return cookieMzid;
    }

}
