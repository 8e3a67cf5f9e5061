/*
 * Holds an ordered list of elements and encodes or decodes them as the contents of an ASN.1
 * constructed value, a SEQUENCE unless another tag is given. Decoding builds one element per item
 * by instantiating myElemClass and letting it read itself from the shared decoder. Encoding writes
 * elements in list order, except for a multi-element SET, whose element encodings are sorted
 * bytewise first. The List methods delegate to myElems, which an unmodifiable array wraps so that
 * its mutators throw. Equality and hashing ignore element order.
 */
package com.ixnemex.security.util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/** ASN/DER object Array implementation.
*/

public class AsnArray<V extends AsnArrayElem> 
        extends AsnObject implements AttrTypeValue, List<V> {

    /*----------------------------------------------------------------------
    *       PUBLIC CONSTRUCTORS
    *======================================================================*/
    /** Create AsnArray from specified AsnArrayElem array
    * @param   elements    elements
    * @param   type        tag of array
    */
    public AsnArray(V[] elements, int type) {
        // Delegates with unmodifiable false, so the array can later be changed or decoded into.
        this(elements, type, false);
    }
    
    /** Create AsnArray from specified AsnArrayElem array
    * @param   elements  elements
    * @param   type of array
    * @param   unmodifiable  true if the array should be unmodifiable
    */
    public AsnArray(V[] elements, int type, boolean unmodifiable) {
        // A type of 0 selects the SEQUENCE tag. setElements runs while the final myUnmodifiable
        // still holds its default false, so its check passes, and the wrapping is applied only
        // afterwards.
        super((0 != type) ? type : Asn.theTagSequence);
        myType = myTag;
        setElements(elements);
        myUnmodifiable = unmodifiable;
        if (unmodifiable) {
            myElems = Collections.unmodifiableList(myElems);
        }
    }

    /** Create AsnArray with Object elements.
    * @param   decoder  DerDecode to use to create AsnArray
    * @param   type     tag of array
    * @param   elemClass   the class of array elements
    * @throws  AsnException  error during decoding
    */
    public AsnArray(DerDecode decoder, Class<? extends V> elemClass, int type) throws AsnException {
        // The element class must be set before decode, because decodeInner creates each element
        // through it.
        this(elemClass, type);
        decode(decoder);
    }

    /** Create AsnArray with Object elements.
    * @param   elemClass   the class of array elements
    * @param   type     tag of array
    */
    public AsnArray(Class<? extends V> elemClass, int type) {
        super((0 != type) ? type : Asn.theTagSequence);
        // Only the element-class constructors set myElemClass, so arrays built from given elements
        // leave it null.
        myElems = new ArrayList<V>();
        myType = myTag;
        myElemClass = elemClass;
        myUnmodifiable = false;
    }

    /** Create AsnArray from specified AsnArrayElem list
    * @param   elements   elements
    * @param   type    tag of array
    */
    public AsnArray(List<? extends V> elements, int type) {
        this(elements, type, false);
    }

    /** Create AsnArray from specified AsnArrayElem list
    * @param   elements  elements
    * @param   type of array
    * @param   unmodifiable  true if the array should be unmodifiable
    */
    public AsnArray(List<? extends V> elements, int type, boolean unmodifiable) {
        super((0 != type) ? type : Asn.theTagSequence);
        myType = myTag;
        setElements(elements);
        myUnmodifiable = unmodifiable;
        if (unmodifiable) {
            myElems = Collections.unmodifiableList(myElems);
        }
    }

    /*-----------------------------------------------------------------------
    *       PUBLIC OPERATIONS
    *=========================================================================*/
    public boolean addAll(Collection<? extends V> c)
    {
        return myElems.addAll(c);
    }

    public void addElement(V element)
    {
        myElems.add(element);
    }

    public boolean contains(V element)
    { 
        return myElems.contains(element);
    }

    /**
     * Checked up front so a short array fails with a size message; for a longer array,
     * List.toArray sets the slot after the last element to null.
     */
    public void copyInto(Object[] anArray) {
        if (myElems.size() > anArray.length) {
            throw new IndexOutOfBoundsException(myElems.size() + " > " + anArray.length);
        }
        myElems.toArray(anArray);
    }

    /*-------------------------------------------------------------------------
    *   decode
    *   If myUnmodifiable is set, then decode won't work here.
    *==========================================================================*/
    public void decode(DerDecode decoder) throws AsnException {
        // Decoding would add to a list that the unmodifiable wrapper refuses, so it is rejected
        // before any input is read.
        if (myUnmodifiable) throw new UnsupportedOperationException();
        super.decode(decoder);
    }

    public void decodeInner(DerDecode decoder) throws AsnException {

        try {
            // Each element consumes its own bytes from the same decoder, and the loop ends when
            // decoder.tag() reports 0.
            while (0 != decoder.tag()) {
                // newInstance needs an accessible no-argument constructor; reflective failures are
                // wrapped in AsnException, while an AsnException from an element's decode is
                // rethrown unchanged.
                V current = (V)myElemClass.newInstance();
                current.decode(decoder);
                myElems.add((V)current);
            }
        }
        catch (AsnException e) {
            throw e;
        }
        catch (Exception e) {
            throw new AsnException(e.getMessage(), e);
        }
    }

    public V elementAt(int index)
    {
        return myElems.get(index);
    }

    public Enumeration<V> elements()
    {
        // Enumerates a copy, so later changes to the array are not seen.
        return new Vector<V>(myElems).elements();
    }

    public int encodeInner(DerEncode encoder) throws AsnException {
        int l = 0;
        AsnArrayElem[] elems = getElements();
        // An empty array writes no content bytes and reports 0.
        if (null == elems || 0 == elems.length) return 0;

        //  check if by any chance we are dealing with set
        //  and the encoder to encode it?
        else if ((1 != elems.length) &&
                (Asn.theTagSet == myType) &&
                (encoder instanceof DerEncode))
        {
            //  we are a set, and we need to reorder them so that
            //  elements would in ascending order when encoded
            //  in order to do that, encode each element and store it
            ByteArrayOutputStream outp = new ByteArrayOutputStream();
            // Each element is encoded into this scratch encoder, copied out, and the buffer reset,
            // so every entry of list holds exactly one element's encoding.
            DerEncode enc2 = new DerEncode(outp);

            byte[][] list = new byte[myElems.size()][];
            for (int i = 0; i < elems.length; i++)
            {
                elems[i].encode(enc2);
                list[i] = outp.toByteArray();
                outp.reset();
            }
            //  now sort the list from smaller to larger
            //  accodring to DER rules
            sortSetOf(list);

            //  and encode in the right order
            for (int i = 0; i < elems.length; i++)
                l += encoder.putEncoded(list[i], 0, list[i].length);
        }
        else
            for (int i = 0; i < elems.length; i++)
                l += elems[i].encode(encoder);
        // l is the sum of the byte counts the encoder reports; sequences and single-element sets
        // go straight through in list order.
        return l;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        // Only the elements are compared; the tag and element class play no part.
        if (!(other instanceof AsnArray)) return false;
        List<?> otherElems = ((AsnArray)other).myElems;
        int size = otherElems.size();
        if (myElems.size() != size) return false;
        //  each element of this array must match a distinct element of the other
        boolean[] matched = new boolean[size];
        // Each element here must match a still-unmatched element there, so duplicates count: [a,
        // a, b] against [a, b, b] fails when the second a finds no free match.
        for (V thiselem : myElems) {
            int i = 0;
            for (; i < size; i++) {
                if (!matched[i] && thiselem.equals(otherElems.get(i))) {
                    matched[i] = true;
                    break;
                }
            }
            if (i >= size)
                return false;
        }
        return true;
    }

    public int hashCode() {
        //  order-independent, to agree with equals
        int h = 0;
        // Addition is order-independent, so arrays equal under the multiset rule of equals get
        // equal hashes.
        for (V elem : myElems)
            h += (null == elem) ? 0 : elem.hashCode();
        return h;
    }

    public AttrTypeValue getAttribute(AsnObjectIdentifier type) {
        if (null == type) return null;
        int size = myElems.size();
        if (0 == size) return null;
        try {
            for (int i = 0; i < size; i++) {
                // The first element returning a non-null attribute wins; an exception from any
                // element, such as one not implementing AttrTypeValue, ends the search with null.
                AttrTypeValue attr = ((AttrTypeValue)myElems.get(i)).getAttribute(type);
                if (null != attr) return attr;
            }
        }
        catch (Exception e) {}
        return null;
    }

    public AsnObject getAttributeValue(AsnObjectIdentifier type) {
        if (null == type) return null;
        int size = myElems.size();
        if (0 == size) return null;
        try {
            for (int i = 0; i < size; i++) {
                AsnObject value = ((AttrTypeValue)myElems.get(i)).getAttributeValue(type);
                if (null != value) return value;
            }
        }
        catch (Exception e) {}
        return null;
    }

    public AsnObject getAttributeValue(String typeString) {
        // Turns the string into an object identifier and uses the identifier overload.
        return getAttributeValue(Oid.getOid(typeString));
    }

    public V[] getElements() {
    	Class<?> compType = null;
        // The runtime component type is the element class when known, otherwise AsnArrayElem; an
        // empty array with no element class gets a zero-length AsnArrayElem array.
        if (myElemClass != null ) compType = myElemClass;
        else {
            if (myElems.size() == 0) {
                return (V[])new AsnArrayElem[0];
            }
            compType = AsnArrayElem.class;
        }
        V[] answer = (V[])Array.newInstance(compType, myElems.size()); 
        // The array is sized exactly, so toArray fills and returns it rather than allocating
        // another.
        answer = myElems.toArray(answer);

        return answer;
    }

    public Class<? extends V> getElementClass()
    {
        return myElemClass;
    }

    public Vector<V> getVector()
    {
        // Returns a copy; changes to the Vector do not reach this array.
        return new Vector<V>(myElems);
    }

    //--------------------------------------------------------------------------
    //  List interface 
    @Override
    public void add(int index, V element) {
        // These List methods go straight to myElems, so on an unmodifiable array each mutator
        // throws UnsupportedOperationException.
        myElems.add(index, element);
    }
    
    @Override
    public boolean add(V e) {
        return myElems.add(e);
    }

    @Override
    public boolean addAll(int index, Collection<? extends V> c) {
        return myElems.addAll(index, c);
    }

    @Override
    public void clear() {
        myElems.clear();
    }

    @Override
    public boolean contains(Object o) {
        return myElems.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return myElems.containsAll(c);
    }

    @Override
    public V get(int index) {
        return myElems.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return myElems.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return myElems.isEmpty();
    }

    @Override
    public Iterator<V> iterator() {
        return myElems.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return myElems.lastIndexOf(o);
    }

    @Override
    public ListIterator<V> listIterator() {
        return myElems.listIterator();
    }

    @Override
    public ListIterator<V> listIterator(int index) {
        return myElems.listIterator(index);
    }

    @Override
    public V remove(int index) {
        return myElems.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        return myElems.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return myElems.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return myElems.retainAll(c);
    }

    @Override
    public V set(int index, V element) {
        return myElems.set(index, element);
    }

    @Override
    public List<V> subList(int fromIndex, int toIndex) {
        // The returned view is backed by myElems, so its changes affect this array.
        return myElems.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return myElems.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return myElems.toArray(a);
    }
    
    public int indexOf(V elem) {
        return myElems.indexOf(elem);
    }
    //--------------------------------------------------------------------------

    public void setElements(V[] elements)
    {
        // Replaces the whole list with a fresh copy; a null array throws NullPointerException.
        if (myUnmodifiable) throw new UnsupportedOperationException();
        myElems = new ArrayList<V>(elements.length);
        for (int i = 0; i < elements.length; i++)
            myElems.add(elements[i]);
    }

    public void setElements(List<? extends V> elements)
    {
        if (myUnmodifiable) throw new UnsupportedOperationException();
        // Copies the given list, so later changes to the caller's list are not seen here.
        myElems = new ArrayList<V>(elements);
    }

    public int size() {
        return myElems.size();
    }

    //  insertion sort of encoded set elements into ascending DER order
    private void sortSetOf(byte[][] list) {
        // Insertion sort into ascending order: each encoding is compared with earlier ones and
        // shifted down until one compares smaller.
        for (int i = 1; i < list.length; i++) {
            byte[] data = list[i];
            int k;
            for (k = i - 1; k >= 0; k--) {
                int l  = data.length;
                if (data.length < list[k].length) l = list[k].length;
                int m = 0;
                for (int n = 0; n < l; n++) {
                    // Masking with 0xff compares bytes as unsigned, so a leading 0x02 sorts before
                    // 0x80, which as a signed byte would be -128 and sort first.
                    if (0 == (m = (((int)data[n]) & 0xff) - (((int)list[k][n]) & 0xff)))
                        continue;
                    break;
                }
                if (0 == m) m = data.length - list[k].length;
                // A positive m means data belongs after list[k]; ties also shift, so an equal
                // encoding moves ahead of the earlier copy.
                if (m > 0) break;
                else list[k + 1] = list[k];
            }
            // Puts data into the gap left by the shifting.
            list[k + 1] = data;
        }
    }

    public String toString() {
        return toString(null);
    }

    public String toString(String delimiter) {
        String d = (null != delimiter)? delimiter : ", ";
        int size = myElems.size();
        // An empty array renders as the empty string.
        if (0 == size) return "";
        StringBuilder sb = new StringBuilder(myElems.get(0).toString());
        for (int i = 1; i < size; i++) {
            String s = myElems.get(i).toString();
            // Only the default delimiter adapts: once the text so far plus the next item exceeds
            // 70 characters, ", " becomes ",\n " for the rest of the list; for example 60
            // characters followed by a 15-character item switches it.
            if ((null == delimiter) && (sb.length() + s.length() > 70)) {
                d = ",\n ";
                delimiter = d;
            }
            sb.append(d);
            sb.append(s);
        }
        return new String(sb);
    }

/*----------------------------------------------------------------------
*       PROTECTED FIELDS
*======================================================================*/
    protected List<V> myElems;
    /**
     * Mirrors the tag chosen at construction and is compared with the SET tag to decide whether
     * encodings are sorted.
     */
    protected int myType;
    protected Class<? extends V> myElemClass;
    /**
     * Final, fixed at construction, and checked by decode and both setElements methods.
     */
    private final boolean myUnmodifiable;
}
