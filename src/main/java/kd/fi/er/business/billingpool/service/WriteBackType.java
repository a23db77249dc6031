/*
 * How a write-off carries an amount onto the billing pool: Add raises a pool amount (in/out,
 * offset), Lessen lowers one (the original balance), Cover replaces a text value. The services
 * compute the executed amount of a call from the amounts already executed for the same billing and
 * entry, in the direction this type names.
 */
package kd.fi.er.business.billingpool.service;

/**
 * 回写方式
 */
public enum WriteBackType {
    Add(0), Lessen(1), Cover(2);

    WriteBackType(int value) {
        this.value = value;
    }

    final int value;
}
