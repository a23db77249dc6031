/* Stand-in for the host platform: an entry inside an entry row. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
