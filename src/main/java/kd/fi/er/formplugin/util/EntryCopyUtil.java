/*
 * Copies, merges and overwrites rows of entry collections and whole dynamic objects, matching
 * properties by name between the source and target types. Every row copy walks the target type's
 * properties, skips any the source type lacks, recurses into sub-entry collections and writes the
 * other values one by one. The methods ending in New also send attachment properties through
 * createNewAttachsOrReturnOldAttachs, which saves fresh attachment records for the given form and
 * page id and reuses rows the target already holds. Cover and update methods match rows by primary
 * key cast to long, so rows must carry Long keys. The insert and upsert methods mark written keys
 * dirty through DataChangeUtils, while the cover, update and whole-object methods do not.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.fi.er.business.utils.DataChangeUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds only static helpers and no state; every method changes the collections or objects it is
 * given in place.
 */
public class EntryCopyUtil {

	/**
	 * 将单据体行复制到targetColl末尾
	 * 
	 * @param targetColl
	 * @param srcentry
	 */
	@SdkDeprecated
	public static void copyEntry2TargetColl(DynamicObjectCollection targetColl, DynamicObject srcentry) {
		// Wraps the single row in a temporary collection of the row's own type and parent so the
		// collection copy can be reused; the copy lands after the last existing target row.
		DynamicObjectCollection thisColl = new DynamicObjectCollection(srcentry.getDynamicObjectType(),
				srcentry.getParent());
		thisColl.add(srcentry);
		copyColl2TargetColl(targetColl, thisColl, targetColl.size());
	}

	/**
	 * 将单据体行复制到targetColl末尾
	 * 同时复制出来的单据体附件将不共享附件，重新上传一份
	 *
	 * @param targetColl
	 * @param srcentry
	 */
	@SdkDeprecated
	public static void copyEntry2TargetCollNew(DynamicObjectCollection targetColl, DynamicObject srcentry, String parentPageid, String formID) {
		// Same wrapping as copyEntry2TargetColl, but the collection copy used here re-creates
		// attachments through the form and page id.
		DynamicObjectCollection thisColl = new DynamicObjectCollection(srcentry.getDynamicObjectType(),
				srcentry.getParent());
		thisColl.add(srcentry);
		copyColl2TargetCollNew(targetColl, thisColl, targetColl.size(),parentPageid,formID);
	}

	/**
	 * 将另一个集合属性设置到targetColl中
	 * 
	 * @param targetColl
	 * @param thisColl
	 */
	@SdkDeprecated
	public static void copyColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl) {

		// Passing targetColl.size() as the insert index appends the copied rows after every
		// existing row.
		copyColl2TargetColl(targetColl, thisColl, targetColl.size());
	}

	/**
	 * @param targetColl
	 * @param thisColl
	 */
	public static void copyColl2TargetCollNew(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl, String parentPageid, String formID)
	{
		// Passing targetColl.size() appends after every existing row; the page and form ids go on
		// to the attachment handling.
		copyColl2TargetCollNew(targetColl, thisColl, targetColl.size(),parentPageid,formID);
	}

	/**
	 * 将另一个集合属性设置到targetColl的指定位置
	 * @param targetColl
	 * @param thisColl
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static void copyColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl,
			int rowIndex) {
		// Delegates with sub-entries included.
		copyColl2TargetColl(targetColl,thisColl,rowIndex,true);
	}
	/**
	 * 将另一个集合属性设置到targetColl的指定位置
	 * @param targetColl
	 * @param thisColl
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static void copyColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl,
			int rowIndex, boolean incloudeSubEntry) {

		// Inserts one new row of the target type per source row, starting at rowIndex and moving
		// up by one each time, so source order is kept and later target rows shift down; e.g.
		// target [A,B], rowIndex 1, source [X,Y] gives [A,X,Y,B]. rowIndex must lie between 0 and
		// the target size.
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = thisColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		for (DynamicObject thisentry : thisColl) {
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			targetColl.add(rowIndex++, entry);
			for (IDataEntityProperty property : properties) {
				// Only properties present under the same name in both types are copied; the rest
				// keep the new row's defaults.
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{
					if (incloudeSubEntry) {
						DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry
								.get(property.getName());
						// Sorts the source child rows by seq in place, so the source collection's
						// order changes too, and child rows are then appended in seq order.
						childColl.sort((u, v) -> u.getInt("seq") - v.getInt("seq"));
						// The child collection is built with the new row as parent and then stored
						// on it; when incloudeSubEntry is false the sub-entry is left as the new
						// row was created.
						DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
								.getDynamicCollectionItemPropertyType(), entry);
						copyColl2TargetColl(targetChildColl, childColl);
						property.setValueFast(entry, targetChildColl);
					}

					continue;
				}
				property.setValueFast(entry, thisentry.get(property.getName()));
				// Marks the key dirty so the value counts as changed; sub-entry properties skip
				// this because of the continue above.
				DataChangeUtils.setKeyDirty(entry, property.getName());
			}

		}

	}

	/**
	 * 将另一个集合属性设置到targetColl的指定位置
	 * @param targetColl
	 * @param thisColl
	 * @param rowIndex
	 */
	public static void copyColl2TargetCollNew(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl, int rowIndex, String parentPageid, String formID) {

		// Works like copyColl2TargetColl with sub-entries always included, except that attachment
		// properties get attachment rows saved anew for formID and parentPageid instead of the
		// source's collection.
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = thisColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		for (DynamicObject thisentry : thisColl) {
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			targetColl.add(rowIndex++, entry);
			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}

				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{
					DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry
							.get(property.getName());
					childColl.sort((u, v) -> u.getInt("seq") - v.getInt("seq"));
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					// The recursive call appends child rows to the fresh collection and passes the
					// page and form ids down, so child attachments are re-created as well.
					copyColl2TargetCollNew(targetChildColl, childColl, parentPageid, formID);
					property.setValueFast(entry, targetChildColl);
					continue;
				}else if(property instanceof AttachmentProp)//附件属性单独处理
				{
					// The freshly created row is passed as the existing side, so only source
					// attachments whose url it already carries would be reused; the rest are saved
					// again, and the helper empties the source's attachment collection.
					MulBasedataDynamicObjectCollection attachments = createNewAttachsOrReturnOldAttachs(entry, thisentry, property, parentPageid, formID);
					property.setValueFast(entry, attachments);
				}else {
					property.setValueFast(entry, thisentry.get(property.getName()));
				}
				// Reached for both attachment and plain properties, so both are marked dirty.
				DataChangeUtils.setKeyDirty(entry, property.getName());
			}
		}
	}

	/**
	 * 源集合的差异值复制给目标合集合
	 * @param targetColl
	 * @param thisColl
	 * @param rowIndex
	 */
	public static void copyDifColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl,
											  int rowIndex) {

		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = thisColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		for (DynamicObject thisEntry : thisColl) {
			// A source row is skipped when any target row, including rows added earlier in this
			// loop, carries the same id; of two source rows sharing an id only the first is
			// inserted.
			long id = thisEntry.getLong("id");
			boolean anyMatch = targetColl.stream()
					.anyMatch(target -> id == target.getLong("id"));
			if(anyMatch){
				// 目标值已经存在，则跳过
				continue;
			}
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			// Inserted rows still go in at rowIndex upward, so skipped rows leave no gap: target
			// [A(1)], rowIndex 0, source [X(5),Y(1)] gives [X,A].
			targetColl.add(rowIndex++, entry);
			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{

					DynamicObjectCollection childColl = (DynamicObjectCollection) thisEntry
							.get(property.getName());
					childColl.sort(Comparator.comparingInt(u -> u.getInt("seq")));
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					// Child rows go through the plain copy, so attachments inside sub-entries are
					// not re-created here.
					copyColl2TargetColl(targetChildColl, childColl);
					property.setValueFast(entry, targetChildColl);

					continue;
				}
				property.setValueFast(entry, thisEntry.get(property.getName()));
				DataChangeUtils.setKeyDirty(entry, property.getName());
			}

		}
	}

	/**
	 * 合并两个单据体集合，如果id相同则为更新，否则是新增
	 *
	 * @param targetColl
	 *            目标单据体
	 * @param thisColl
	 *            被复制单据体
	 */
	public static void upsertColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl) {
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = thisColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		for (DynamicObject thisEntry : thisColl) {
			long id = thisEntry.getLong("id");
			DynamicObject entry = null;
			// An id of 0 never matches, so such a source row is always appended as a new row; a
			// non-zero id updates the first target row with that id.
			if (id != 0) {
				entry = targetColl.stream()
					.filter(target -> id == target.getLong("id"))
					.findFirst()
					.orElse(null);
			}
			if (entry == null) {
				entry = (DynamicObject) parentType.createInstance();
				// New rows go to the end of the target, unlike the index-based copies.
				targetColl.add(entry);
			}
			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp) {  // 单据体属性单独处理
					DynamicObjectCollection childColl = (DynamicObjectCollection) thisEntry
							.get(property.getName());
					childColl.sort(Comparator.comparingInt(u -> u.getInt("seq")));
					// For a matched row the sub-entry is replaced by a fresh collection holding
					// copies of the source children, so the target's previous child rows are
					// dropped rather than merged.
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					copyColl2TargetColl(targetChildColl, childColl);
					property.setValueFast(entry, targetChildColl);
					continue;
				}
				property.setValueFast(entry, thisEntry.get(property.getName()));
				DataChangeUtils.setKeyDirty(entry, property.getName());
			}
		}
	}


	/**
	 * 整张二开数据复制
	 * @param src 源张DynamicObject
	 * @param dest 目标DynamicObject
	 * @param excludePropertyName 不复制 的属性名集合
	 */
	@SdkDeprecated
	public static void copyDynamicObject(DynamicObject src, DynamicObject dest, Set<String> excludePropertyName){
		DynamicObjectType srcType = src.getDynamicObjectType();
		DynamicObjectType destType = dest.getDynamicObjectType();
		for(IDataEntityProperty property : destType.getProperties()){
			// Properties are matched by name through the source type's property collection;
			// excluded names are checked before any write, so excludePropertyName must not be
			// null.
			if(!srcType.getProperties().containsKey(property.getName())){
				continue;
			}
			if(excludePropertyName.contains(property.getName())){
				continue;
			}
			if (property instanceof SubEntryProp)// 单据体属性单独处理
			{
				DynamicObjectCollection srcSubEntries = (DynamicObjectCollection) src.get(property);
				DynamicObjectCollection destSubEntries = (DynamicObjectCollection)dest.get(property);
				// Clears the destination sub-entry and then adds the source row objects themselves
				// rather than new rows built from them.
				destSubEntries.clear();
				destSubEntries.addAll(srcSubEntries);
				continue;
			}
			// Plain values are written with set, so this method does not call
			// DataChangeUtils.setKeyDirty.
			dest.set(property.getName(),src.get(property.getName()));
		}

	}

	/**
	 * 整张二开数据复制
	 * 特别注意：ER中，附件包括 单据附件 和 单据体的附件
	 * @param src 源张DynamicObject
	 * @param dest 目标DynamicObject
	 * @param excludePropertyName 不复制 的属性名集合
	 */
	public static void copyDynamicObjectNew(DynamicObject src, DynamicObject dest, Set<String> excludePropertyName, String parentPageid, String formID){
		DynamicObjectType srcType = src.getDynamicObjectType();
		DynamicObjectType destType = dest.getDynamicObjectType();
		for(IDataEntityProperty property : destType.getProperties()){
			if(!srcType.getProperties().containsKey(property.getName())){
				continue;
			}
			if(excludePropertyName.contains(property.getName())){
				continue;
			}
			if (property instanceof SubEntryProp)// 单据体属性单独处理
			{
				DynamicObjectCollection srcSubEntries = (DynamicObjectCollection) src.get(property);
				DynamicObjectCollection destSubEntries = (DynamicObjectCollection)dest.get(property);
				// Destination sub-entry rows are cleared and rebuilt as new rows from the source,
				// passing the page and form ids so their attachments are re-created.
				destSubEntries.clear();
				copyColl2TargetCollNew(destSubEntries, srcSubEntries, parentPageid, formID);
				continue;

			}
			else if(property instanceof AttachmentProp)//附件属性单独处理
			{
				// Here dest plays the role of the existing entry, so dest attachments whose url
				// also appears on src are kept and the rest are replaced by newly saved copies of
				// the src attachments.
				MulBasedataDynamicObjectCollection attachments = createNewAttachsOrReturnOldAttachs(dest, src, property, parentPageid, formID);
				dest.set(property.getName(), attachments);
				continue;
			}


			dest.set(property.getName(),src.get(property.getName()));
		}

	}

	/**
	 * 将另一个集合属性设置到targetColl的指定位置,空行会自动增加，用于单据行编辑
	 * 
	 * @param targetColl
	 * @param thisColl
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static void updateColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl,
			int rowIndex) {

		// An empty target gets one blank row so that rowIndex 0 has a row to read; any other index
		// must already exist in targetColl.
		if (rowIndex == 0 && targetColl.isEmpty()) {
			targetColl.addNew();
		}
		DynamicObject item = targetColl.get(rowIndex);
		// The edited row's primary key is cast to long, so it must hold a Long value.
		long targetId = (long) item.getPkValue();
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = thisColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		// Stays true unless some source row has the edited row's key, in which case the edited row
		// is removed after the loop.
		boolean oldItemIsDeleted = true;
		for (DynamicObject thisentry : thisColl) {
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			// The source row with the edited row's key updates that row in place; every other
			// source row is appended at the end. Example: target [A(1),B(2)], rowIndex 0, source
			// [X(5)] appends X and then removes A, leaving [B,X].
			if (((long) thisentry.getPkValue()) == targetId) {
				entry = item;
				oldItemIsDeleted = false;
			} else {
				targetColl.add(targetColl.size(), entry);
			}
			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{
					DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry
							.get(property.getName());
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					// For the edited row its existing child collection is merged by key through
					// newCollCoverTargetColl; for an appended row a fresh child collection is
					// filled and then set.
					if (((long) thisentry.getPkValue()) == targetId) {
						targetChildColl = (DynamicObjectCollection) entry.getDynamicObjectCollection(property.getName());
						newCollCoverTargetColl(targetChildColl, childColl);
					} else {
						newCollCoverTargetColl(targetChildColl, childColl);
						property.setValueFast(entry, targetChildColl);
					}
					continue;
				}
				// No setKeyDirty call follows, unlike the insert methods.
				property.setValueFast(entry, thisentry.get(property.getName()));
			}

		}
		if (oldItemIsDeleted) {
			// Appended rows sit after rowIndex, so this index still points at the edited row when
			// it is removed.
			targetColl.remove(rowIndex);
		}

	}


	/**
	 * 将另一个集合属性设置到targetColl的指定位置,空行会自动增加，用于单据行编辑
	 *
	 * @param targetColl
	 * @param thisColl
	 * @param rowIndex
	 */
	public static void updateColl2TargetCollNew(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl,
											int rowIndex, String parentPageid, String formID) {

		// Same flow as updateColl2TargetColl, with sub-entries covered through the New variant and
		// attachments rebuilt per row.
		if (rowIndex == 0 && targetColl.isEmpty()) {
			targetColl.addNew();
		}
		DynamicObject item = targetColl.get(rowIndex);
		long targetId = (long) item.getPkValue();
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = thisColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		boolean oldItemIsDeleted = true;
		for (DynamicObject thisentry : thisColl) {
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			if (((long) thisentry.getPkValue()) == targetId) {
				entry = item;
				oldItemIsDeleted = false;
			} else {
				targetColl.add(targetColl.size(), entry);
			}
			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{
					DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry
							.get(property.getName());
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					if (((long) thisentry.getPkValue()) == targetId) {
						targetChildColl = entry.getDynamicObjectCollection(property.getName());
						newCollCoverTargetCollNew(targetChildColl, childColl, parentPageid, formID);
					} else {
						newCollCoverTargetCollNew(targetChildColl, childColl, parentPageid, formID);
						property.setValueFast(entry, targetChildColl);
					}
					continue;
				}else if(property instanceof AttachmentProp)//附件属性单独处理
				{
					// On the edited row, attachments whose url it already holds keep their
					// existing rows; other source attachments are saved anew.
					MulBasedataDynamicObjectCollection attachments = createNewAttachsOrReturnOldAttachs(entry, thisentry, property, parentPageid, formID);
					property.setValueFast(entry, attachments);
					continue;
				}
				property.setValueFast(entry, thisentry.get(property.getName()));
			}

		}
		if (oldItemIsDeleted) {
			targetColl.remove(rowIndex);
		}

	}

	/**
	 * Builds the attachment collection for property on entry from the attachments on thisentry: a
	 * source attachment whose url already appears on entry reuses entry's existing row, and every
	 * other one is saved as a new attachment record for formID and parentPageid. The result holds
	 * the reused rows first, then one row per saved record; existing rows whose url is not on the
	 * source are left out. The source's attachment collection is cleared before returning.
	 */
	private static MulBasedataDynamicObjectCollection createNewAttachsOrReturnOldAttachs(DynamicObject entry, DynamicObject thisentry, IDataEntityProperty property, String parentPageid, String formID) {
		//父单据体的现有附件
		MulBasedataDynamicObjectCollection parentExistAttachments = (MulBasedataDynamicObjectCollection)entry.get(property.getName());
		// Keyed by the url of each existing row's fbasedataid; rows without one are left out, and
		// with duplicate urls the later row wins.
		Map<String, DynamicObject> existAttachRowMap = new HashMap<>();
		for(DynamicObject att: parentExistAttachments){
			DynamicObject fbd = att.getDynamicObject("fbasedataid");
			if (fbd != null) {
				existAttachRowMap.put(fbd.getString("url"), att);
			}
		}

		//源单据体附件
		MulBasedataDynamicObjectCollection attachments = (MulBasedataDynamicObjectCollection)thisentry.get(property.getName());
		List<DynamicObject> oldAttachRows=new ArrayList<>();
		List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
		for(DynamicObject attachment: attachments){
			DynamicObject fbasedataid = attachment.getDynamicObject("fbasedataid");
			// fbasedataid is read without a null check, so every source attachment row must have
			// one.
			String url = fbasedataid.getString("url");
			DynamicObject existRow = existAttachRowMap.get(url);
			if(existRow != null){
				oldAttachRows.add(existRow);
				continue;
			}
			// Describes one upload for saveAttachments: url, file name, size and resource path
			// from the attachment record, status success, the file type and a generated uid.
			HashMap<String, Object> newAttachment = new HashMap<>(16);
			newAttachment.put("url",url);
			AttachmentDto attachmentDto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(fbasedataid.getPkValue());
			newAttachment.put("name",attachmentDto.getFilename());
			newAttachment.put("size",attachmentDto.getSize());
			newAttachment.put("path",attachmentDto.getResourcePath());
			newAttachment.put("status","success");
			String name = fbasedataid.getString("name");
			// Type is the text after the last dot: "report.pdf" gives "pdf"; a name without a dot
			// gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
			String type = name.substring(name.lastIndexOf('.')+1);
			newAttachment.put("type",type);
			// uid has the form rc-upload-, the current milliseconds, a dash and a number from 0 to
			// 99.
			newAttachment.put("uid","rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
			newAttachments.add(newAttachment);
		}
		// Saves all new attachments in one call; one row is added to the result per returned
		// record.
		List<DynamicObject> dynamicObjects = AttachmentFieldServiceHelper.saveAttachments(formID, parentPageid, newAttachments);
		for(DynamicObject dynamicObject: dynamicObjects){
			// Copies creator_id into creator; the loop below turns a creator that is not an object
			// into a loaded bos_user.
			dynamicObject.set("creator",dynamicObject.get("creator_id"));
		}
		AttachmentProp attachmentProp=(AttachmentProp)property;
		MulBasedataDynamicObjectCollection parentAttachments=new MulBasedataDynamicObjectCollection(attachmentProp.getDynamicCollectionItemPropertyType(),entry);
		for(DynamicObject oldRow: oldAttachRows){
			parentAttachments.add(oldRow);
		}
		// Finds the type of fbasedataid objects already used on the target, first among reused
		// rows and then among all existing target rows, so new records can be converted to it.
		DynamicObjectType fbasedataType=null;
		for(DynamicObject oldRow : oldAttachRows){
			DynamicObject fbd = oldRow.getDynamicObject("fbasedataid");
			if(fbd != null){
				fbasedataType = fbd.getDynamicObjectType();
				break;
			}
		}
		if(fbasedataType==null){
			for(int i=0; i < parentExistAttachments.size(); i++){
				DynamicObject fbd = parentExistAttachments.get(i).getDynamicObject("fbasedataid");
				if(fbd != null){
					fbasedataType = fbd.getDynamicObjectType();
					break;
				}
			}
		}
		// Loaded users are cached by creator key within this call, so records sharing a creator
		// cause one load.
		Object creatorObj = null;

		//缓存 creator 人员
		HashMap<String, DynamicObject> creator_cache = new HashMap<String, DynamicObject>();
		DynamicObject bos_user = null;
		for(DynamicObject dynamicObject: dynamicObjects){
			creatorObj = dynamicObject.get("creator");
			if(!(creatorObj instanceof DynamicObject)){
				// A creator that is not already an object is read as a numeric user key through
				// its string form; a null creator leaves the record unchanged.
				String creatorPkid = creatorObj != null ? creatorObj.toString() : null;
				if(creatorPkid != null){
					bos_user = creator_cache.get(creatorPkid);
					if(bos_user==null){
						bos_user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(creatorPkid), "bos_user");
						creator_cache.put(creatorPkid,bos_user);
					}
					dynamicObject.set("creator", bos_user);
				}
			}
			DynamicObject tempAtta = parentAttachments.addNew();

			// Copies every property the saved record also has, by name, into a new object of the
			// target's fbasedataid type; properties the record lacks keep their defaults.
			if(fbasedataType != null) {
				//需要转化为目标单据体附件的类型
				DynamicObject targetFbasedataid = (DynamicObject) fbasedataType.createInstance();
				for (IDataEntityProperty prop : targetFbasedataid.getDataEntityType().getProperties()) {
					String propName = prop.getName();
					if(dynamicObject.getDataEntityType().getProperties().containsKey(propName)){
						targetFbasedataid.set(propName, dynamicObject.get(propName));
					}
				}
				tempAtta.set("fbasedataid", targetFbasedataid);
			}else{
				// With no type to match, the saved record itself becomes fbasedataid.
				tempAtta.set("fbasedataid", dynamicObject);
			}

			// fbasedataid_id always gets the saved record's key, whichever branch ran.
			tempAtta.set("fbasedataid_id", dynamicObject.getPkValue());
		}
		// Empties the source attachment collection after use; the returned collection is what the
		// caller stores on the target.
		attachments.clear();

		return parentAttachments;
	}

	/**
	 * 新的集合覆盖目标集合
	 * 
	 * @param targetColl
	 * @param newColl
	 */
	public static void newCollCoverTargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection newColl) {
		// Reconciles targetColl with newColl by primary key: target rows whose key is absent from
		// newColl are removed, rows with a shared key are overwritten in place, and the rest of
		// newColl is appended. Example: target keys [1,2,3], new keys [3,4] removes 1 and 2,
		// updates 3 and appends 4, giving [3,4].
		Set<Long> targetCollSet = targetColl.stream().map(item -> (long) item.getPkValue())
				.collect(Collectors.toSet());
		Set<Long> newCollSet = newColl.stream().map(item -> (long) item.getPkValue()).collect(Collectors.toSet());
		Set<Long> needUpadateSet = targetCollSet.stream().filter(itemId -> newCollSet.contains(itemId))
				.collect(Collectors.toSet());
		Set<Long> needDelteSet = targetCollSet.stream().filter(itemId -> !newCollSet.contains(itemId))
				.collect(Collectors.toSet());
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = newColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		int size = targetColl.size();
		// Removing at i shifts later rows down, so i and size step back to recheck the same index.
		for (int i = 0; i < size; i++) {
			DynamicObject target = targetColl.get(i);
			Long id = (long) target.getPkValue();
			if (needDelteSet.contains(id)) {
				targetColl.remove(i);
				i--;
				size--;
			}
		}
		// Built after the removals so indexes match the shrunken collection; size now equals its
		// length and serves as the append position.
		Map<Long, Integer> targetCollMap = getIdMapIndex(targetColl);
		for (DynamicObject thisentry : newColl) {
			Long thisid = (long) thisentry.getPkValue();
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			if (needUpadateSet.contains(thisid)) {
				entry = targetColl.get(targetCollMap.get(thisid));
			} else {
				// Appended rows are not in targetCollMap, which only matters for keys in
				// needUpadateSet, and those rows were already present.
				targetColl.add(size++, entry);
			}

			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{
					DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry
							.get(property.getName());
					// Even for an updated row the sub-entry is replaced by a fresh collection
					// filled from newColl, so its earlier child rows are not kept.
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					newCollCoverTargetColl(targetChildColl, childColl);
					property.setValueFast(entry, targetChildColl);
					continue;
				}

				// Values are written without marking keys dirty.
				property.setValueFast(entry, thisentry.get(property.getName()));
			}
		}

	}

	/**
	 * 新的集合覆盖目标集合
	 *
	 * @param targetColl
	 * @param newColl
	 */
	public static void newCollCoverTargetCollNew(DynamicObjectCollection targetColl, DynamicObjectCollection newColl, String parentPageid, String formID) {
		// Same reconciliation as newCollCoverTargetColl, with attachments passed through
		// createNewAttachsOrReturnOldAttachs; on an updated row, attachments whose url that row
		// already holds keep their existing rows.
		Set<Long> targetCollSet = targetColl.stream().map(item -> (long) item.getPkValue())
				.collect(Collectors.toSet());
		Set<Long> newCollSet = newColl.stream().map(item -> (long) item.getPkValue()).collect(Collectors.toSet());
		Set<Long> needUpadateSet = targetCollSet.stream().filter(itemId -> newCollSet.contains(itemId))
				.collect(Collectors.toSet());
		Set<Long> needDelteSet = targetCollSet.stream().filter(itemId -> !newCollSet.contains(itemId))
				.collect(Collectors.toSet());
		DynamicObjectType parentType = targetColl.getDynamicObjectType();
		DynamicObjectType thisType = newColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = parentType.getProperties();
		int size = targetColl.size();
		for (int i = 0; i < size; i++) {
			DynamicObject target = targetColl.get(i);
			Long id = (long) target.getPkValue();
			if (needDelteSet.contains(id)) {
				targetColl.remove(i);
				i--;
				size--;
			}
		}
		Map<Long, Integer> targetCollMap = getIdMapIndex(targetColl);
		for (DynamicObject thisentry : newColl) {
			Long thisid = (long) thisentry.getPkValue();
			DynamicObject entry = (DynamicObject) parentType.createInstance();
			if (needUpadateSet.contains(thisid)) {
				entry = targetColl.get(targetCollMap.get(thisid));
			} else {
				targetColl.add(size++, entry);
			}

			for (IDataEntityProperty property : properties) {
				if (thisType.getProperty(property.getName()) == null) {
					continue;
				}
				if (property instanceof SubEntryProp)// 单据体属性单独处理
				{
					DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry
							.get(property.getName());
					DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property)
							.getDynamicCollectionItemPropertyType(), entry);
					newCollCoverTargetCollNew(targetChildColl, childColl, parentPageid, formID);
					property.setValueFast(entry, targetChildColl);
					continue;
				}else if(property instanceof AttachmentProp)//附件属性单独处理
				{
					MulBasedataDynamicObjectCollection attachments = createNewAttachsOrReturnOldAttachs(entry, thisentry, property, parentPageid, formID);
					property.setValueFast(entry, attachments);
					continue;
				}

				property.setValueFast(entry, thisentry.get(property.getName()));
			}
		}

	}

	public static Map<Long, Integer> getIdMapIndex(DynamicObjectCollection coll) {
		// Maps each row's primary key, cast to long, to its position; when keys repeat, the last
		// index wins.
		Map<Long, Integer> result = Maps.newHashMapWithExpectedSize(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			result.put((long) coll.get(i).getPkValue(), i);
		}
		return result;
	}

	/**
	 *
	 * @param src
	 * @param target
	 * @param loadEntrySet
	 *            要复制的单据体
	 */
	public static void copyEntry2TargetEntry(IDataModel src, IDataModel target, Set<String> loadEntrySet) {
		// Each listed entry on target is cleared and rebuilt with one addNew row per source row;
		// updateEntryCache afterwards brings the model's entry cache in line with the changed
		// collection.
		for (String entryKey : loadEntrySet) {
			DynamicObjectCollection srcEntry = src.getEntryEntity(entryKey);
			DynamicObjectCollection tarEntry = target.getEntryEntity(entryKey);
			tarEntry.clear();

			for (DynamicObject srcEntity : srcEntry) {
				DynamicObject tarEntity = tarEntry.addNew();
				loadDataEntity(tarEntity, srcEntity);
			}
			target.updateEntryCache(tarEntry);
		}
	}

	private static void loadDataEntity(DynamicObject curDataEntity, DynamicObject pDataEntity) {

		DataEntityPropertyCollection props = curDataEntity.getDataEntityType().getProperties();
		for (IDataEntityProperty curProp : props) {
			// Properties the source row lacks and all entry properties are skipped, so nested
			// entries of a row are not copied.
			if (!pDataEntity.containsProperty(curProp.getName()))
				continue;
			if (curProp instanceof EntryProp)
				continue;
			IDataEntityProperty prop = props.get(curProp.getName());
			setFieldValue(prop.getName(), curDataEntity, pDataEntity);
		}
	}

	private static void setFieldValue(String propName, DynamicObject newEntity, DynamicObject sourceEntity) {
		// The id property receives the source row's primary key and seq keeps the target row's own
		// value; every other property is copied as is.
		if ("id".equals(propName))
			newEntity.set(propName, sourceEntity.getPkValue());
		else if ("seq".equals(propName)) {
			// 行号不复制
		} else
			newEntity.set(propName, sourceEntity.get(propName));
	}
}
