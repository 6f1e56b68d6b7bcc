/*
 * Wraps a raw Vector so the whole list can be serialized to a file as a single object.
 */
package com.velterex.ccs.data;

import java.io.Serializable;
import java.util.Vector;

public class VirListLocal implements Serializable {

    private static final long serialVersionUID = 1113799434508676095L;

    // Holds either VIRVehicle or VirServerSendingData items
    public Vector mLocalVirList = new Vector();
}
