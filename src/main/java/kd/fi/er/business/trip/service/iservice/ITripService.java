package kd.fi.er.business.trip.service.iservice;

import java.util.Map;

/**
 * 商旅服务商的服务：从服务商拉取订单并更新到本地的订单单据。实现由服务商的服务名称（如携程 CTripService、
 * 差旅壹号 TTripService）区分，经 TripServiceFactory 取得
 */
public interface ITripService {

    /**
     * 按申请单同步服务商的订单：reqnum 为申请单号，可带 date（yyyy-MM-dd HH:mm:ss，从该时间起同步）
     *
     * @return 服务商的应答
     */
    Object synOrderFromTrip(Map<String, Object> params);

    /**
     * 按订单号从服务商的结算数据更新订单：businessType 业务类型（PLANE、HOTEL、TRAIN、CAR），
     * ordernum 订单号，多公司对接时 corpId 为公司的服务商账号
     *
     * @return 服务商的应答
     */
    Object getOrderUpdateFromTripSettel(Map<String, String> params);
}
