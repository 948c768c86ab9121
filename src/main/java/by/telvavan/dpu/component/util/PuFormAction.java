/*
 * Eight no-argument, no-result operations an implementing form must provide.
 */
package by.telvavan.dpu.component.util;

public interface PuFormAction {
    void add();
    void card();

    void check();

    void print();

    void save();

    void clean();

    void delete();

    void view();
}
