package application;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of one sheet with the texts of its cells and their word count.
 */
public class SelectedColumnInfo {

    private String sheetName;
    private String columnName;
    private List<String> words = new ArrayList<String>();
    private int numberOfWords;

    public SelectedColumnInfo(String sheetName, String columnName) {
        this.sheetName = sheetName;
        this.columnName = columnName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getColumnName() {
        return columnName;
    }

    public List<String> getWords() {
        return words;
    }

    public int getNumberOfWords() {
        return numberOfWords;
    }

    public void setNumberOfWords(int numberOfWords) {
        this.numberOfWords = numberOfWords;
    }

    /**
     * The text shown in the list of selected columns, split again on ": " when it is deleted.
     */
    @Override
    public String toString() {
        return sheetName + ": " + columnName;
    }
}
