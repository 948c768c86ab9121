/*
 * Builds a fresh ActivityType on each call by copying three fields from the given eTypeActivity
 * constant, so nothing is cached between calls.
 */
package by.telvavan.dpu.mapper.impl;

import by.telvavan.dpu.mapper.ActivityTypeMapper;
import by.telvavan.ssf.flk.constants.pu3enums.eTypeActivity;
import by.telvavan.ssf.flk.models.directory.ActivityType;

public class ActivityTypeMapperImpl implements ActivityTypeMapper {
  @Override
  public ActivityType map(eTypeActivity activity) {
    ActivityType activityType = new ActivityType();
    // Number maps to id and value to code; a null argument fails here with NullPointerException.
    activityType.setId(activity.getNumber());
    activityType.setCode(activity.getValue());
    activityType.setDescription(activity.getDescription());

    return activityType;
  }
}
