/*
 * Declares the conversion from an eTypeActivity constant to an ActivityType directory record.
 */
package by.telvavan.dpu.mapper;

import by.telvavan.ssf.flk.constants.pu3enums.eTypeActivity;
import by.telvavan.ssf.flk.models.directory.ActivityType;

public interface ActivityTypeMapper {
  ActivityType map(eTypeActivity activity);
}
