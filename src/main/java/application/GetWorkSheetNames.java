/*
 * Opens the workbook read-only with no password, collects each sheet name by its index, and
 * reports full progress just before the list becomes the task's value.
 */
package application;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the names of a workbook's sheets, in order, into an ObservableList of String.
 */
public class GetWorkSheetNames extends Task {

    private File xlsFile;

    public GetWorkSheetNames(File xlsFile) {
        this.xlsFile = xlsFile;
    }

    @Override
    protected ObservableList<String> call() throws Exception {
        ObservableList<String> sheetNames = FXCollections.observableArrayList();
        // The third argument opens the file read-only; try-with-resources closes the workbook even
        // when reading a name throws.
        try (Workbook workbook = WorkbookFactory.create(xlsFile, null, true)) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                sheetNames.add(workbook.getSheetName(i));
            }
        }
        updateProgress(1, 1);
        return sheetNames;
    }
}
