/*
 * Holds a query name, text post data and optional photo bytes.
 */
package com.velterex.ccstrack.net;

class QueryData {
    String query;
    StringBuffer postData = new StringBuffer();
    byte[] photoContent;
}
