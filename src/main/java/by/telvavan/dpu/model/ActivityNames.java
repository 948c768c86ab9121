package by.telvavan.dpu.model;

import lombok.Data;

/**
 * Row of list_of_activities: the field labels shown for one activity code in the experience
 * editor.
 */
@Data
public class ActivityNames {

    /**
     * The activity code.
     */
    private String name;
    private String indicatorName;
    private String dayName;
}
