/*
 * Holds one named configuration value that PropertyList builds and looks up, and can split that
 * value into comma-separated tokens.
 */
package app.config;

// ─── 配置属性节点 ──────────────────────────────────────────────
public final class Property {
    private String name;
    private String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() { return name; }

    // 按逗号拆分属性值
    public final String[] splitValues() {
        int count = 0;
        // Counts the commas so the array is sized exactly: "a,,b" has two commas and yields three
        // tokens "a", "", "b", and an empty value yields one empty token.
        for (int pos = 0; (pos = value.indexOf(",", pos)) >= 0; pos++, count++);
        String[] tokens = new String[count + 1];
        int start = 0;
        int end;
        int index = 0;
        while ((end = value.indexOf(",", start)) >= 0) {
            tokens[index++] = value.substring(start, end);
            start = end + 1;
        }
        tokens[index] = value.substring(start);
        return tokens;
    }
}
