// Stand-in for IBM's JDK class com.ibm.security.util.ObjectIdentifier, which no registry serves.
// It only holds an object identifier as its dotted string.
package com.ibm.security.util;

/**
 * An ASN.1 object identifier, held as its dotted string.
 */
public class ObjectIdentifier {

    private final String oid;

    /**
     * Class constructor
     *
     * @param oid dotted string, such as "1.3.6.1.5.5.2"
     */
    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }

    /**
     * Return the dotted string of the object identifier
     *
     * @return String
     */
    public String toString() {
        return oid;
    }
}
