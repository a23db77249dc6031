/*
 * Describes a supplier on the newer integration: its supplier code, the form id and mapping number
 * used to find the interface mapping, and the business types that can be entered. It also holds an
 * optional hook that adds supplier-specific request parameters for each business type and the PC
 * or mobile case. Only the supplier code and the business types are exposed through
 * TripLoginUrlProvider.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 新架构（V2）服务商的登录地址提供者：按功能（表单标识，如 er_triplogin）或接口映射编码调用服务商的
 * 登录接口；各服务商按业务类型和是否 PC 端补充自己的请求参数
 */
public class V2LoginUrlProvider implements TripLoginUrlProvider {

    /**
     * 按业务类型和是否 PC 端补充服务商特有的请求参数
     */
    @FunctionalInterface
    public interface ParamCustomizer {
        /**
         * Returns nothing, so an implementation must add its parameters to params in place.
         */
        void customize(Map<String, Object> params, String bizType, boolean pc);
    }

    private final String supplierCode;
    /** 功能（表单标识），按功能取映射时使用 */
    private final String formId;
    /** 接口映射编码，按编码取映射时使用 */
    private final String mappingNumber;
    private final List<String> bizTypes;
    private final ParamCustomizer customizer;

    public V2LoginUrlProvider(String supplierCode, String formId, String mappingNumber, List<String> bizTypes) {
        // Builds a provider whose customizer is null.
        this(supplierCode, formId, mappingNumber, bizTypes, null);
    }

    public V2LoginUrlProvider(String supplierCode, String formId, String mappingNumber, List<String> bizTypes,
            ParamCustomizer customizer) {
        this.supplierCode = supplierCode;
        this.formId = formId;
        this.mappingNumber = mappingNumber;
        // A read-only view of the caller's list, so getBizTypes callers cannot change it; a null
        // list throws NullPointerException.
        this.bizTypes = Collections.unmodifiableList(bizTypes);
        this.customizer = customizer;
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
