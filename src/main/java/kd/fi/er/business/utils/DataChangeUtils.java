/*
 * Flags one field of a data package as business-changed. It resolves the field key through the
 * package's type and sets the flag in the package's entity state by the field's ordinal.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 数据变更标记工具：把代码写入的字段标记为已变更（脏），使其按用户修改的值对待，
 * 见 EntryCopyUtil 复制单据体行后的 setKeyDirty。
 */
public class DataChangeUtils {

	/**
	 * 将数据包上指定字段标记为已变更
	 *
	 * @param dataEntity 数据包（单据头或单据体行）
	 * @param key        字段标识；数据包类型上没有该字段时不做处理
	 */
	public static void setKeyDirty(DynamicObject dataEntity, String key) {
		// A null package or a null key is ignored.
		if (dataEntity == null || key == null) {
			return;
		}
		DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(key);
		// A key that the package's type lacks is skipped silently, so callers can pass keys that
		// only some bill types define.
		if (property == null) {
			return;
		}
		// 变更标记按字段在类型中的序号记在数据包状态上
		dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), true);
	}
}
