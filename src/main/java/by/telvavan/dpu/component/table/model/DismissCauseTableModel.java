/*
 * Read-only five-column model of dismissal causes: code, article, an HTML cause text wrapped into
 * lines, and start and end dates. The row count follows the data list, which setData replaces
 * while firing a full refresh. Columns 1 and 2 have empty headers because DismissCauseTable puts
 * them under one shared caption.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.DimissCause;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.StringUtils;

public class DismissCauseTableModel extends DefaultTableModel {

    private List<DimissCause> data;


    public DismissCauseTableModel(List<DimissCause> data){
        // The base row count is 0, because getRowCount is overridden to read the list instead.
        super(new String[]{"Код", "", "", "Начало", "Окончание"}, 0);
        this.data = data;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if(row >= data.size()){
            return null;
        }
        DimissCause dimissCause = data.get(row);
        // A null entry in the list shows as an empty row.
        if(dimissCause == null){
            return null;
        }
        switch (column){
            case 0:
                return dimissCause.getCode();
            case 1:
                return dimissCause.getArticle();
            case 2:
                // The cause text is bold when the article is blank. The html wrapper makes the
                // Swing label render the tags.
                String str = "<html>" + (StringUtils.isNotBlank(dimissCause.getArticle()) ? dimissCause.getCause() : "<b>" + dimissCause.getCause() + "<b>") + "</html>";
                // insert a line break after every 13th word
                List<String> strings = Arrays.asList(str.split("\\s+"));
                // Splitting on whitespace joins "<html>" to the first word. set is allowed on the
                // fixed-size list from Arrays.asList. With 30 tokens, breaks follow indices 13 and
                // 26, so the first line holds 14 tokens and the next line holds 13.
                for (int i = 0; i < strings.size(); i++) {
                    if (i % 13 == 0 && i > 0) {
                        strings.set(i, strings.get(i) + "<br>");
                    }
                }
                // Joining with single spaces turns every run of whitespace in the original text
                // into one space.
                return StringUtils.join(strings, " ");
            case 3:
                return dimissCause.getStartDate();
            case 4:
                return dimissCause.getEndDate();
            default:
                return null;
        }
    }

    @Override
    public int getRowCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public List<DimissCause> getData() {
        return data;
    }

    public void setData(List<DimissCause> data){
        this.data = data;
        fireTableDataChanged();
    }

}
