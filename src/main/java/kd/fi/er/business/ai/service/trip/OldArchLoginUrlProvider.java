/*
 * Holds, for one supplier served through a standard integration service, its supplier code,
 * service name, enterable business types and whether PC and mobile get different login addresses.
 * Through TripLoginUrlProvider only the supplier code and the business types are exposed. The
 * service name and the PC flag have no accessor in this class.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.Collections;
import java.util.List;

/**
 * 旧架构服务商的登录地址提供者：由服务商的标准对接服务（如 TTripService、CTripService）生成登录地址
 */
public class OldArchLoginUrlProvider implements TripLoginUrlProvider {

    private final String supplierCode;
    /** 标准对接服务名称 */
    private final String serviceName;
    private final List<String> bizTypes;
    /** 服务是否区分 PC 端与移动端（按是否 PC 生成不同的登录地址） */
    private final boolean distinguishPc;

    public OldArchLoginUrlProvider(String supplierCode, String serviceName, List<String> bizTypes) {
        // The three-argument form sets distinguishPc to false.
        this(supplierCode, serviceName, bizTypes, false);
    }

    public OldArchLoginUrlProvider(String supplierCode, String serviceName, List<String> bizTypes,
            boolean distinguishPc) {
        this.supplierCode = supplierCode;
        this.serviceName = serviceName;
        // A read-only view of the caller's list: getBizTypes callers cannot change it, but later
        // changes to the passed list still show through; a null list throws NullPointerException
        // here.
        this.bizTypes = Collections.unmodifiableList(bizTypes);
        this.distinguishPc = distinguishPc;
    }

    @Override
    public String getSupplierCode() {
        return supplierCode;
    }

    @Override
    public List<String> getBizTypes() {
        return bizTypes;
    }
}
