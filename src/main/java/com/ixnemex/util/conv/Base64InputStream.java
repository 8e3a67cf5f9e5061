package com.ixnemex.util.conv;

/**
*   Translates a Base64 input into an input stream. It supports multiple
*   entries as done in PGP and PEM files.
*/
public class Base64InputStream extends java.io.InputStream {

    //  Constructors
    //  ------------

    /**
    *   Create a stream for reading from a reader stream.
    */
    public Base64InputStream(java.io.Reader inner) {
        this.inner = inner;
    }

    /**
     * Positions the stream just past the BEGIN line whose label contains id, or past the first
     * BEGIN line if id is null.
     */
    public Base64InputStream(java.io.Reader inner, final String id) throws java.io.IOException {
        this(inner);
        nextEntry(id);
    }

    public Base64InputStream(java.io.InputStream in){
        this.inner = new java.io.InputStreamReader(in);
    }

    //  Public Methods
    //  --------------

    /**
    *   Tell the input stream that the current entry is complete.
    */
    public void closeEntry() throws java.io.IOException {
        // An entry opened by nextEntry, or read up to its END line, still has that line (all but
        // the buffered dashes) unread, and it is consumed here.
        if(myState != theStateOk){
            findDelimiter(theEnd,myId);
        }
        myState = theStateOk;
    }
    
    /**
     * Matches a delimiter line. With a null id the first line tried decides the result. Otherwise
     * input is scanned from '-' to '-' until a line whose label contains id is found or input
     * ends.
     */
    private String findDelimiter(String delimiter, final String id) throws java.io.IOException {
        int b;
        String answer = null;
        while(true){
            String s = checkDelimiter(delimiter);
            if(null != s && (null == id || s.contains(id))){
                answer = s;
                break;
            }
            if(id == null) return null;
            // skip ahead to the next possible delimiter
            while(true){
                b = inner.read();
                if(-1 == b || '-'== (char)b) break;
            }
            if(-1 == b) break;
            // The '-' just read is kept as the first buffered character, so checkDelimiter
            // compares it with the start of the delimiter.
            myBase64Offset = 1;
            myBase64Buffer[0] = (byte)b;
        }
        myOffset = myLength = myBase64Offset = 0;
        return answer;
    }


    /**
    *   Open the next entry in the stream, for multiple entry inputs (e.g. PEM
    *   or PGP formats).
    */
    public String nextEntry(final String id) throws java.io.IOException {
        myId = null;
        myState = theStateOk;
        // Skips whitespace and control characters until one character is buffered. Characters
        // already buffered are reused.
        while(0 == myBase64Offset){
            int b = inner.read();
            if(-1 == b) return null;
            if(b > 32){
                myBase64Buffer[myBase64Offset++] = (byte)b;
            }
        }
        String s = findDelimiter(theBegin,id);

        if(null != s){
            myId = ((null!=id)?id:s);
            myState = theStateDelimiters;
            return s;
        }
        return null;
    }

    /**
    *   Get the next byte of the input stream.
    */
    public int read() throws java.io.IOException {
        if(myOffset >= myLength){
            
            // Collects one four-character quantum and ignores whitespace. End of input returns -1
            // even when a partial quantum is buffered.
            while(myBase64Offset < 4){
                int b = inner.read();
                if(-1 == b) return -1;
                if(b > 32){
                    myBase64Buffer[myBase64Offset++] = (byte)b;
                }
            }
            // Four dashes start an END line. They stay buffered for the delimiter check, and the
            // entry reports end of stream.
            int i = 0;
            while(i<myBase64Offset && '-' == (char)myBase64Buffer[i]) i++;
            if(i == myBase64Offset){
                myState = theStateEndOfEntry;
                return -1;
            }
            myOffset = 0;
            // myBuffer holds 3 bytes, the most that one four-character quantum decodes to.
            myLength = Base64.decode(myBase64Buffer,0,myBase64Offset,myBuffer,0);
            myBase64Offset = 0;
        }
        // Masks to 0..255 so that a 0xFF byte is not mistaken for end of stream (-1).
        return ((int)myBuffer[myOffset++]) & 0x00FF;
    }

    /**
    *   Bytes decoded and not yet read, plus one while more input is buffered or ready.
    */
    public int available() throws java.io.IOException {
        return myLength - myOffset + ((myBase64Offset > 0 || inner.ready()) ? 1 : 0);
    }

    /**
    *   Fills a buffer with bytes.
    */
    public int read(byte[] b,int off,int len) throws java.io.IOException {
        int i,c;
        if(len == 0) return 0;
        // An IOException on the first byte propagates. Later ones end the read and return the
        // count so far.
        if(-1 == (c = read())) return -1;
        b[off] = (byte) c;
        i = 1;
        try {
            while (i<len){
                if(-1 == (c = read())){
                    return i;
                }
                b[off+i] = (byte)c;
                i++;
            }
        }catch(java.io.IOException ex){
        }
        return i;
    }

    //  Protected members
    //  -----------------

    private java.io.Reader inner;
    protected int myOffset = 0, myLength = 0;
    protected byte[] myBuffer = new byte[3];

    protected int myBase64Offset = 0;
    protected byte[] myBase64Buffer = new byte[4];

    protected String myId = null;
    protected int myState = theStateOk;
    final static protected int theStateOk = 0,
                            theStateDelimiters = 1,
                            theStateEndOfEntry = 2;
    
    /**
     * Returns the label after the delimiter prefix, or null on a mismatch or an empty label. The
     * rest of the line is discarded.
     */
    private String checkDelimiter(String delimiter)throws java.io.IOException{
        int i=0,b;
        for(i=0;i<myBase64Offset;i++){
            if(delimiter.charAt(i) != (char)myBase64Buffer[i]) return null;
        }
        for(;i<delimiter.length();i++){
            b = inner.read();
            if(delimiter.charAt(i) != (char)b) return null;
        }
        // The label stops at 64 characters, a control character, '-' or end of input (-1 is below
        // 32).
        char[] c = new char[64];
        b = inner.read();
        for(i=0;i<64;i++){
            if( b < 32 || '-' == b) break;
            c[i] = (char)b;
            b = inner.read();
        }
        while(-1 != b && '\n' != b){
            b = inner.read();
        }
        return ((i>0)?new String(c,0,i):null);
    }
 
    protected static final String theBegin = "-----BEGIN ",
                                  theEnd   = "-----END ";
} // end class Base64InputStream
