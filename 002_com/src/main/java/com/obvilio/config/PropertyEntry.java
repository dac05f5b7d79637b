/*
 * Holds one name/value pair from a property list and splits the value on commas into strings or
 * ints; both splitters size their array with countSeparators, so they always agree on the number
 * of pieces.
 */
package com.obvilio.config;

public final class PropertyEntry 
{

    public PropertyEntry(String name, String value)
    {
        this.name = name;
        m_value = value;
    }

    public final String getKey()
    {
        return name;
    }

    /**
     * Example: "a,,b" gives three pieces, "a", "" and "b"; a value with no comma gives a
     * one-element array holding the whole value.
     */
    public final String[] splitValues()
    {
        String as[] = new String[countSeparators()];
        int j = 0;
        int k;
        int l = 0;
        for(; (k = m_value.indexOf(",", l)) >= 0; l = k + 1)
        {
            String s = m_value.substring(l, k);
            as[j++] = s;
        }

        as[j] = m_value.substring(l);
        return as;
    }

    /**
     * Each piece goes straight to Integer.parseInt, so a space or an empty piece such as the
     * middle of "1,,2" throws NumberFormatException.
     */
    public final int[] splitValuesAsInts()
    {
        int ai[] = new int[countSeparators()];
        int j = 0;
        int k;
        int l = 0;
        for(; (k = m_value.indexOf(",", l)) >= 0; l = k + 1)
        {
            String s = m_value.substring(l, k);
            ai[j++] = Integer.parseInt(s);
        }

        ai[j] = Integer.parseInt(m_value.substring(l));
        return ai;
    }

    // 返回逗号分隔后的值个数
    private int countSeparators()
    {
        int i = 0;
        int j = 0;
        int k = 0;
        while((j = m_value.indexOf(",", k)) >= 0) 
        {
            k = j + 1;
            i++;
        }
        return i + 1;
    }

    private String name;
    private String m_value;
}
