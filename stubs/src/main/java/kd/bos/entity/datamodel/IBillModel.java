/* Stand-in for the host platform: the data model of a bill form, which can load a stored bill. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** Replaces the model's data with the stored bill of this primary key. */
    void load(Object pkValue);
}
