/*
 * Serializable holder for a station's or airport's province and city. Each is a plain string that
 * is stored and returned as given and stays null until set, with no check that the two match.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 车站/机场所在的省市
 */
public class StationPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 省 */
    private String province;
    /** 市 */
    private String city;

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
}
