/*
 * Activity with no behaviour of its own beyond what MasterActivity provides.
 */
package com.velterex.ccs.ui;

public class OSDActivity extends MasterActivity {
}
