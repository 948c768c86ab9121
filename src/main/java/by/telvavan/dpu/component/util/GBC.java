package by.telvavan.dpu.component.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints for one cell, with setters that return this so a layout line reads as one
 * chain: {@code new GBC(1, 0).setWeight(1, 0).setFill(GridBagConstraints.HORIZONTAL)}.
 */
public class GBC extends GridBagConstraints {

    public GBC(int gridx, int gridy) {
        this.gridx = gridx;
        this.gridy = gridy;
    }

    public GBC setSpan(int gridwidth, int gridheight) {
        this.gridwidth = gridwidth;
        this.gridheight = gridheight;
        return this;
    }

    public GBC setWeight(double weightx, double weighty) {
        this.weightx = weightx;
        this.weighty = weighty;
        return this;
    }

    public GBC setAnchor(int anchor) {
        this.anchor = anchor;
        return this;
    }

    public GBC setFill(int fill) {
        this.fill = fill;
        return this;
    }

    /**
     * The same gap on all four sides.
     */
    public GBC setInsets(int distance) {
        return setInsets(distance, distance, distance, distance);
    }

    public GBC setInsets(int top, int left, int bottom, int right) {
        this.insets = new Insets(top, left, bottom, right);
        return this;
    }
}
