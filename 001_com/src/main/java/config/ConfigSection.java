/*
 * Keeps a name and a raw value, and splits the value at commas on request.
 */
package config;

/**
 * One named entry of the config file; its value is a comma-separated list.
 */
public final class ConfigSection
{
    /**
     * Package-visible so ConfigReader can match sections by name.
     */
    final String name;
    private final String value;

    ConfigSection(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public final String[] getValues()
    {
        // Commas plus one: "a,b,c" has two commas and gives three values; an empty value gives one
        // empty string, and no part is trimmed.
        int count = 1;
        for (int pos = value.indexOf(','); pos >= 0; pos = value.indexOf(',', pos + 1))
            count++;
        final String[] values = new String[count];
        int start = 0;
        for (int i = 0; i < count - 1; i++)
        {
            final int end = value.indexOf(',', start);
            values[i] = value.substring(start, end);
            start = end + 1;
        }
        values[count - 1] = value.substring(start);
        return values;
    }
}
