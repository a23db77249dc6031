package kd.fi.er.business.ai.service.trip;

import java.util.List;

/**
 * 商旅单点登录地址的提供者：一个服务商一个，说明该服务商走哪种对接方式、可进入哪些业务
 */
public interface TripLoginUrlProvider {

    /**
     * 服务商编码（Supplier 枚举值），注册表以它为键
     */
    String getSupplierCode();

    /**
     * 可进入的业务类型，如 home（首页）、domair（国内机票）、hotel（酒店）、train（火车）、car（用车）
     */
    List<String> getBizTypes();
}
