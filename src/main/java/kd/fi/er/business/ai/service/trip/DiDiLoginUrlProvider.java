/*
 * Configures a V2 login URL provider for DiDi with a fixed login function and five entry pages.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.Arrays;

import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 滴滴的登录地址提供者：新架构，按登录功能（er_triplogin）的映射调用滴滴的登录接口，可进入首页及
 * 用车、机票、酒店、火车
 */
public class DiDiLoginUrlProvider extends V2LoginUrlProvider {

    /**
     * Arrays.asList gives a fixed-size list, so adding a DiDi entry page means editing this call.
     */
    public DiDiLoginUrlProvider() {
        super(Supplier.DIDI.getValue(), "er_triplogin", null,
                Arrays.asList("home", "car", "domair", "hotel", "train"));
    }
}
