/* Stand-in for the probe-to-central communication's data object: holds the object and operation it carries. */
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObject {

    private Object objectData;
    private int operationType;

    public void setObjectData(Object objectData) {
        this.objectData = objectData;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public String toString() {
        return "DataObject[operationType=" + operationType + ", objectData=" + objectData + "]";
    }
}
