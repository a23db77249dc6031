/* Stand-in for the host platform: the data model of a form, over one object. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    Object getValue(String name, int rowIndex, int parentRowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int insertEntryRow(String entryName, int rowIndex);

    /** Inserts count blank rows right after the row at rowIndex; answers where they landed. */
    int[] appendEntryRow(String entryName, int rowIndex, int count);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    void deleteEntryData(String entryName);

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();

    void beginInit();

    void endInit();

    boolean isInitialized();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
