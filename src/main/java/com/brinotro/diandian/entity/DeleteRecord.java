/*
 * Plain holder for one DeleteRecord table row: the removed record's id, its type, the owning
 * restaurant and the version. All four are set once by the constructor.
 */
package com.brinotro.diandian.entity;

public final class DeleteRecord {
    public String recordId;
    public Integer type;
    public String restaurantId;
    public Integer version;

    public DeleteRecord(String recordId, Integer type, String restaurantId, Integer version) {
        this.recordId = recordId;
        this.type = type;
        this.restaurantId = restaurantId;
        this.version = version;
    }
}
