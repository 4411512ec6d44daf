/*
 * Pairs a nullable Boolean flag with a label; the constructor takes the flag first.
 */
package app.model;

public class LabeledFlag {
    public String label;
    public Boolean flag;

    public LabeledFlag(Boolean flag, String label) {
        this.label = label;
        this.flag = flag;
    }
}
