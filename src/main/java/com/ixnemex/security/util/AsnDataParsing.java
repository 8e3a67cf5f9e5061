package com.ixnemex.security.util;

 /**
 * Interface that describes the capabilities that an ASN parsing algorithm must support 
 * 
 */
public interface AsnDataParsing {

    /**
     * Parse the data supplied by the specified reader.
     * 
     * @param reader the data to parse
     */
    public void parse(AsnDataReader reader) throws AsnException;
}
