package application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads one sheet when it is constructed, on the caller's thread: its first row gives the column
 * names, each later row a list of cell texts, with null for a missing or blank cell. It sets
 * Main.columnNamesInActiveSheet and, the first time the sheet is read after the file was chosen,
 * adds one entry per column with that column's words to Main.workingColumns. The task's value is
 * the Result.
 */
public class GetWorkSheetContent extends Task {

    public static class Result {
        public List<String> colNames = new ArrayList<String>();
        public ObservableList<List<String>> rows = FXCollections.observableArrayList();
    }

    private Result result = new Result();

    public GetWorkSheetContent(String fileName, String sheetName) throws IOException, InvalidFormatException {
        try (Workbook workbook = WorkbookFactory.create(new File(fileName), null, true)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            Iterator<Row> rowIterator = workbook.getSheet(sheetName).iterator();
            if (rowIterator.hasNext()) {
                Row header = rowIterator.next();
                for (int i = 0; i < header.getLastCellNum(); i++) {
                    result.colNames.add(formatter.formatCellValue(header.getCell(i), evaluator));
                }
            }
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                List<String> cells = new ArrayList<String>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    String text = formatter.formatCellValue(row.getCell(i), evaluator);
                    cells.add(text.isEmpty() ? null : text);
                }
                result.rows.add(cells);
            }
        }
        Main.columnNamesInActiveSheet = result.colNames;
        if (!Main.loadedSheets.contains(sheetName)) {
            Main.loadedSheets.add(sheetName);
            for (int i = 0; i < result.colNames.size(); i++) {
                SelectedColumnInfo sci = new SelectedColumnInfo(sheetName, result.colNames.get(i));
                for (List<String> cells : result.rows) {
                    if (i < cells.size() && cells.get(i) != null) {
                        sci.getWords().add(cells.get(i));
                        // The same word rule as Main's add handlers.
                        sci.setNumberOfWords(sci.getNumberOfWords() + cells.get(i).split(" ").length);
                    }
                }
                Main.workingColumns.add(sci);
            }
        }
    }

    @Override
    protected Result call() throws Exception {
        updateProgress(1, 1);
        return result;
    }
}
