// Stand-in for the platform's kd.bos.entity.FeatureOption: the feature flags of a field (bit values added to its features).
package kd.bos.entity;

public enum FeatureOption {
    Importable(2);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
