package by.telvavan.ssf.flk.models.directory;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The directories the checks use: okig codes, grounds of dismissal and ranks.
 */
@Data
public class Directories {

    private OkigDirectory okigDirectory = new OkigDirectory();
    private List<DimissCause> dimissCauses = new ArrayList<>();
    private List<Rank> ranks = new ArrayList<>();
}
