package by.telvavan.ssf.flk.models.directory;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The okig codes by type: 00 (noneCategory), 01 (workers) and 02 (clerk).
 */
@Data
public class OkigDirectory {

    private List<OkigCodes> noneCategory = new ArrayList<>();
    private List<OkigCodes> workers = new ArrayList<>();
    private List<OkigCodes> clerk = new ArrayList<>();
}
