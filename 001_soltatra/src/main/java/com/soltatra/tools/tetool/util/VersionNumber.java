package com.soltatra.tools.tetool.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to contain a version number. Version numbers are made up of one or
 * more components, typically three, separated by a period. For instance,
 * version 1.3.5 has three components: 1, 3 and 5. Some systems have more
 * components in their version number and some use something other than a
 * period as a separator (a common example being a hyphen). By default the
 * separators used to split the components of the version number are ".,-",
 * but a subclass can override this by overriding the
 * getDefaultSeparators() method.
 *
 * There are some special cases we need to handle, for example:
 * -1-ch-9987304f1089e647f53
 * -1-9987304f1089e647f53
 * rb1706.3alpha1
 */
public class VersionNumber implements Comparable
{
    public static final String DEFAULT_SEPARATORS = "[.,-]";

    private final long[] m_versionComponents;

    private static final Map<String, Long> STRING_VALUES = new HashMap<String, Long>();
    static
    {
        STRING_VALUES.put("int", -10L);
        STRING_VALUES.put("test", 0L);
    }

    /**
     * Constructor
     * @param versionString the string holding a version number. If this string
     *      is not a valid version number a NumberFormatException is thrown.
     */
    public VersionNumber(String versionString) throws NumberFormatException
    {
        m_versionComponents = parseVersionString(versionString);
    }

    private long[] parseVersionString(String versionString) throws NumberFormatException
    {
        // First we need to look for dashes followed by hex digits (i.e. git
        // revisions), replacing them with a placeholder to avoid possible
        // overflows below.
        String massagedVersionString = versionString.replaceAll("-([a-fA-F0-9]){7,16}", "-gitrev");
        // Also split components with numbers internal to them
        massagedVersionString = massagedVersionString.replaceAll("([a-zA-Z])(\\d)", "$1.$2");
        // Inserts a separator between letters and digits both ways, so "rb1706.3alpha1" splits as
        // rb, 1706, 3, alpha, 1.
        massagedVersionString = massagedVersionString.replaceAll("(\\d)([a-zA-Z])", "$1.$2");
        // A leading separator gives an empty first component, so "-1-x" starts with 0.
        String[] components = massagedVersionString.split(getDefaultSeparators());
        int N = components.length;
        long[] numberComponents = new long[N];
        for (int i = 0; i < N; i++)
        {
            numberComponents[i] = transformComponent(components[i]);
        }
        return numberComponents;
    }

    long[] getVersionComponents()
    {
        return m_versionComponents;
    }

    /**
     * This method can be overridden by subclasses that use a different set
     * of separators.
     *
     * @return a string that contains a set of valid separators.
     */
    protected String getDefaultSeparators()
    {
        return DEFAULT_SEPARATORS;
    }

    private long transformComponent(String component)
    {
        // This can throw NumberFormatException
        if (component.matches("\\d+"))
        {
            // All-digit input can still throw NumberFormatException once it exceeds the range of
            // long.
            return Long.parseLong(component, 10);
        }

        // Known words map to fixed values ("int" is -10, so it sorts below a release), and any
        // other word counts as 0.
        Long value = STRING_VALUES.get(component);
        if (value == null)
        {
            // Probably not a number at all, return zero.
            return 0;
        }

        return value.longValue();
    }
    
    /**
     * Compare this version number to another version number. If the number
     * of components don't match, missing components count as zero, so when
     * the shared components all match the longer one wins if its extra
     * components are larger (that is 1.3.5 is newer than 1.3).
     *
     * @param o another version number
     *
     * @return -1 if this version number is older than the other, 0 if they are
     * identical and 1 if this version number is newer than the other.
     */
    @Override
    public int compareTo(Object o)
    {
        VersionNumber other = (VersionNumber) o;

        int N = m_versionComponents.length;
        int M = other.m_versionComponents.length;

        // If the version numbers don't match, then we compare them digit by
        // digit, with one of the numbers likely to "overflow" because of
        // different lengths.
        for (int i = 0; (i < N || i < M); i++)
        {
            // Missing trailing components read as 0, so 1.3 and 1.3.0 compare equal.
            if (getVersionComponent(i) < other.getVersionComponent(i))
            {
                return -1;
            }
            else if (getVersionComponent(i) > other.getVersionComponent(i))
            {
                return 1;
            }
        }

        return 0;
    }

    public boolean isNewerThan(VersionNumber other)
    {
        return this.compareTo(other) > 0;
    }

    /**
     * Utility method to get a version number component, returning 0 if
     * we're outside of the bounds of the array.
     *
     * @param i the index of the version component to fetch
     * @return i'th version component or 0
     */
    private long getVersionComponent(int i)
    {
        if (i < m_versionComponents.length)
        {
            return m_versionComponents[i];
        }

        return 0L;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof VersionNumber)
        {
            // Equality follows compareTo, so "1.3" equals "1.3.0" and any two unknown words
            // compare equal.
            return compareTo(obj) == 0;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        int result = 1;
        int N = m_versionComponents.length;
        // Trailing zeros are left out, as in compareTo, so "1.3" and "1.3.0" are equal and hash
        // alike.
        while (N > 0 && m_versionComponents[N - 1] == 0)
        {
            N--;
        }
        for (int i = 0; i < N; i++)
        {
            // The mask keeps the result non-negative.
            result = (int) ((31 * result + m_versionComponents[i]) & 0x7FFFFFFF);
        }
        return result;
    }
}
