/*
 * Tests the application end to end on the JavaFX thread. Each test builds a fresh Main on a new
 * stage, writes a small workbook into a temporary folder with Apache POI, and opens it through
 * Main's private openFile. It then fires mouse clicks at Main's buttons and table and reads
 * results back from Main's private fields by reflection. Every touch of a control goes through fx,
 * which queues the work with Platform.runLater and waits for it. waitUntil polls until background
 * loading has filled the table. Main's static lists are shared by all tests, so open replaces them
 * before each file is loaded.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Main's own buttons on a real stage; run under a display (xvfb-run).
 */
class MainTest {

    /**
     * JUnit gives each test method its own temporary folder, so workbook files written by one test
     * never reach another.
     */
    @TempDir
    Path dir;
    private Main main;
    private Stage stage;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws if the toolkit is already running, so it is called once for the
        // class and not once per test; the empty runnable has nothing to do once the toolkit is
        // up.
        Platform.startup(() -> { });
        // Closing one test's window must not end the toolkit for the next.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startWindow() throws Exception {
        // Main.start builds and shows a Stage, which must happen on the FX application thread; fx
        // blocks until it is done, so each test begins with the window already shown.
        fx(() -> {
            main = new Main();
            stage = new Stage();
            main.start(stage);
            return null;
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        fx(() -> {
            // Only the stage is closed; the toolkit stays up for the next test because implicit
            // exit was turned off.
            stage.close();
            return null;
        });
    }

    @Test
    void startShowsTheWindowWithItsControls() throws Exception {
        assertTrue(fx(() -> stage.isShowing()));
        for (String text : new String[] {"Select file...", "Add selected column", "Add selected column in all sheets",
                "Delete selected column", "Delete all columns", "Calculate data"}) {
            // Before any file is opened, every listed button must be enabled; the button text is
            // passed as the assertion message so a failure names the button.
            assertFalse(fx(() -> button(text).isDisabled()), text);
        }
        // The report button stays disabled until a calculation has run.
        assertTrue(fx(() -> button("Save report...").isDisabled()));
    }

    @Test
    void openingAWorkbookShowsItsPathSheetsAndFirstSheet() throws Exception {
        // The .xls name makes workbook write the older binary format, so both formats get read
        // across the tests. The third row leaves its first cell out, and the fourth row has only
        // one cell.
        File file = workbook("book.xls", "Menu", new String[][] {{"ID", "Text"}, {"1", "hello world"}, {null, "yes"}, {"3"}},
                "Dialogs", new String[][] {{"Text"}});
        open(file);
        assertEquals(file.getAbsolutePath(), fx(() -> this.<TextField>field("fileNameBox").getText()));
        assertEquals(Arrays.asList("Menu", "Dialogs"), fx(() -> new ArrayList<>(this.<ChoiceBox<String>>field("selectSheetBox").getItems())));
        assertEquals(Arrays.asList("ID", "Text"), headers());
        List<String> texts = fx(() -> {
            List<String> cells = new ArrayList<>();
            TableView<?> table = field("table");
            for (int row = 0; row < table.getItems().size(); row++) {
                // getCellData goes through the column's cell value factory. String.valueOf turns a
                // null cell into the text null so it can be compared as a string.
                cells.add(String.valueOf(table.getColumns().get(0).getCellData(row)));
                cells.add(String.valueOf(table.getColumns().get(1).getCellData(row)));
            }
            return cells;
        });
        // A blank cell and a cell past the end of a short row are both empty.
        assertEquals(Arrays.asList("1", "hello world", "null", "yes", "3", "null"), texts);
    }

    @Test
    void addingAColumnTwiceListsItOnce() throws Exception {
        open(workbook("book.xlsx", "Menu", new String[][] {{"ID", "Text"}, {"1", "hello world"}, {"2", null}, {"3", "yes"}}));
        // The second pass adds the same column again, and it must not create a duplicate entry.
        for (int i = 0; i < 2; i++) {
            selectColumn(1);
            click("Add selected column");
        }
        assertEquals(Arrays.asList("Menu: Text"), listed());
        assertEquals(Arrays.asList("hello world", "yes"), Main.selectedColumns.get(0).getWords());
        // The words are counted from the cells: hello world gives two and yes gives one. The row
        // whose Text cell is missing adds nothing, so the total is 3.
        assertEquals(3, Main.selectedColumns.get(0).getNumberOfWords());
    }

    @Test
    void addingInAllSheetsTakesEachSheetsOwnWords() throws Exception {
        // Narrow has no second column, so it gets no entry. Blank has the Text header but no text
        // under it, so it gets an entry with no words. The entries follow the sheet order.
        open(workbook("book.xlsx", "Menu", new String[][] {{"ID", "Text"}, {"1", "hello world"}},
                "Narrow", new String[][] {{"ID"}, {"1"}},
                "Dialogs", new String[][] {{"ID", "Text"}, {"1", "open a new window"}},
                "Blank", new String[][] {{"ID", "Text"}, {"1"}}));
        selectColumn(1);
        click("Add selected column in all sheets");
        assertEquals(Arrays.asList("Menu: Text", "Dialogs: Text", "Blank: Text"), listed());
        assertEquals(Arrays.asList("hello world"), Main.selectedColumns.get(0).getWords());
        assertEquals(Arrays.asList("open a new window"), Main.selectedColumns.get(1).getWords());
        assertEquals(Arrays.asList(), Main.selectedColumns.get(2).getWords());
    }

    @Test
    void deletingRemovesTheChosenColumnOrAll() throws Exception {
        // A column name may hold ": ", the separator of the listed text.
        open(workbook("book.xlsx", "Menu", new String[][] {{"Text: en"}, {"yes"}}, "Dialogs", new String[][] {{"Text: en"}, {"no"}}));
        selectColumn(0);
        click("Add selected column in all sheets");
        // At this point no list item is selected, so this first delete must leave both entries in
        // place.
        click("Delete selected column");
        assertEquals(Arrays.asList("Menu: Text: en", "Dialogs: Text: en"), listed());
        fx(() -> {
            this.<ListView<String>>field("selectedColumnsView").getSelectionModel().select(0);
            return null;
        });
        click("Delete selected column");
        assertEquals(Arrays.asList("Dialogs: Text: en"), listed());
        // The entry that remains belongs to Dialogs. This shows that the deleted entry was found
        // by its whole sheet name, even though the column name also holds the separator.
        assertEquals("Dialogs", Main.selectedColumns.get(0).getSheetName());
        click("Delete all columns");
        assertEquals(Arrays.asList(), listed());
        assertTrue(Main.selectedColumns.isEmpty());
    }

    @Test
    void calculatingCountsPricesAndEstimatesDays() throws Exception {
        calculateMenuAndDialogs();
        // The cells of menuAndDialogs hold twelve words, ten of them distinct, and the cell hello
        // world appears in both sheets. 6.00 is twelve words at the 0.5 price. String.format
        // writes that price with the default locale's decimal mark.
        assertEquals(Arrays.asList("12", "10", "2", String.format("%.2f", 6.0), "1"), results());
        assertFalse(fx(() -> button("Save report...").isDisabled()));
    }

    @Test
    void theReportHoldsTheLabelsAndResults() throws Exception {
        calculateMenuAndDialogs();
        // writeXLSFile is private, so it is reached by reflection and invoked on the FX thread; it
        // returns the report file it wrote.
        Method write = Main.class.getDeclaredMethod("writeXLSFile");
        write.setAccessible(true);
        File temp = (File) fx(() -> write.invoke(main));
        // The report goes to a fixed path relative to the working directory, so the test must run
        // from the folder that holds app.
        assertEquals(new File("app/tempReport.xls"), temp);
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        try (Workbook report = WorkbookFactory.create(temp, null, true)) {
            for (Row row : report.getSheetAt(0)) {
                labels.add(row.getCell(0).getStringCellValue());
                values.add(row.getCell(1).getStringCellValue());
            }
        } finally {
            // The report file is removed even when reading it fails.
            temp.delete();
        }
        assertEquals(Arrays.asList("Total number of words:", "Total number of distinct words:",
                "Total number of repeated words:", "Price per word:", "Total price:", "Working days:"), labels);
        List<String> shown = results();
        // The report also holds the price per word, which the window shows only in its input box,
        // so the typed 0.5 is inserted as the fourth expected value.
        shown.add(3, "0.5");
        assertEquals(shown, values);
        // Without its template the report is not written.
        File template = new File("app/Reportschema.xls");
        File away = new File("app/Reportschema.xls.away");
        // The template is moved aside and not deleted, and the finally block moves it back so
        // later tests still find it.
        assertTrue(template.renameTo(away));
        try {
            assertEquals(null, fx(() -> write.invoke(main)));
        } finally {
            away.renameTo(template);
        }
    }

    @Test
    void choosingTheFirstSheetAgainShowsIt() throws Exception {
        open(workbook("book.xlsx", "First", new String[][] {{"Name"}, {"hello world"}},
                "Second", new String[][] {{"ID", "Text"}, {"1", "yes"}}));
        // Each sheet choice reloads the table in the background, so the headers are polled instead
        // of checked at once.
        chooseSheet(1);
        waitUntil(() -> headers().equals(Arrays.asList("ID", "Text")));
        chooseSheet(0);
        waitUntil(() -> headers().equals(Arrays.asList("Name")));
        // The first sheet has been read once already, and adding from it must still give its
        // column with its words.
        selectColumn(0);
        click("Add selected column");
        assertEquals(Arrays.asList("First: Name"), listed());
        assertEquals(Arrays.asList("hello world"), Main.selectedColumns.get(0).getWords());
    }

    private File menuAndDialogs() throws Exception {
        // Two sheets with one Text column each; the cell hello world is in both.
        return workbook("book.xlsx", "Menu", new String[][] {{"Text"}, {"hello world"}, {"yes"}, {"Save the file"}},
                "Dialogs", new String[][] {{"Text"}, {"hello world"}, {"open a new window"}});
    }

    private void calculateMenuAndDialogs() throws Exception {
        open(menuAndDialogs());
        selectColumn(0);
        click("Add selected column");
        chooseSheet(1);
        // Waiting for Dialogs' two rows makes sure the next selection picks a cell of the new
        // sheet and not one from the Menu table still showing.
        waitUntil(() -> fx(() -> this.<TableView<?>>field("table").getItems().size()) == 2);
        selectColumn(0);
        click("Add selected column");
        fx(() -> {
            // The price is set as text in its box before the calculation reads it.
            this.<TextField>field("priceForWordBox").setText("0.5");
            return null;
        });
        click("Calculate data");
    }

    private List<String> results() throws Exception {
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            // The field order gives the order the tests expect: total words, distinct words,
            // repeated words, total price, then days.
            for (String name : new String[] {"numberOfWords", "numberOfWordsDistinct", "wordsInRepeatedStrings", "totalPriceBox", "daysToTranslate"}) {
                texts.add(this.<TextField>field(name).getText());
            }
            return texts;
        });
    }

    /** Opens the file as "Select file..." does once its dialog returns, and waits for the table. */
    private void open(File file) throws Exception {
        // These lists live in static fields that outlive each Main instance; without the reset,
        // words and loaded sheets from an earlier test would remain.
        Main.workingColumns = new ArrayList<SelectedColumnInfo>();
        Main.loadedSheets = new ArrayList<String>();
        Main.selectedColumns = new ArrayList<SelectedColumnInfo>();
        Method openFile = Main.class.getDeclaredMethod("openFile", File.class, TextField.class, ChoiceBox.class, ProgressIndicator.class);
        openFile.setAccessible(true);
        fx(() -> openFile.invoke(main, file, field("fileNameBox"), field("selectSheetBox"), field("sheetsLoadProgress")));
        // openFile returns before the sheet is shown, so the test waits until the table has column
        // headers.
        waitUntil(() -> !headers().isEmpty());
    }

    private void chooseSheet(int index) throws Exception {
        fx(() -> {
            this.<ChoiceBox<String>>field("selectSheetBox").getSelectionModel().select(index);
            return null;
        });
    }

    /** Selects a cell of the column and clicks the table, as a click on that cell does. */
    private void selectColumn(int column) throws Exception {
        fx(() -> {
            TableView<List<String>> table = field("table");
            // Selects the cell in the first row of the given column; the click fired next is what
            // lets Main act on that selection.
            table.getSelectionModel().select(0, table.getColumns().get(column));
            Event.fireEvent(table, mouseClick());
            return null;
        });
    }

    private void click(String text) throws Exception {
        fx(() -> {
            Event.fireEvent(button(text), mouseClick());
            return null;
        });
    }

    private static MouseEvent mouseClick() {
        // A synthesized single click with the primary button at the origin, with no modifier keys
        // and no pick result.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    private List<String> listed() throws Exception {
        return fx(() -> new ArrayList<>(this.<ListView<String>>field("selectedColumnsView").getItems()));
    }

    private List<String> headers() throws Exception {
        return fx(() -> {
            List<String> names = new ArrayList<>();
            for (TableColumn<?, ?> column : this.<TableView<?>>field("table").getColumns()) {
                names.add(column.getText());
            }
            return names;
        });
    }

    private Button button(String text) {
        for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
            // Button text is trimmed so padded labels still match. When no button has the text,
            // null is returned and the caller then fails.
            if (((Button) node).getText().trim().equals(text)) {
                return (Button) node;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // Controls are looked up by Main's private field names, so renaming such a field breaks
        // these tests at run time, not at compile time.
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(main);
    }

    /** Writes a workbook from sheet names each followed by its rows; a null text leaves the cell out. */
    private File workbook(String fileName, Object... sheets) throws Exception {
        File file = dir.resolve(fileName).toFile();
        // The file name picks the format: a name ending in .xls gets the binary workbook, and any
        // other name gets the XML one.
        try (Workbook workbook = fileName.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
                FileOutputStream out = new FileOutputStream(file)) {
            // The arguments alternate between a sheet name and its rows, so an odd count fails
            // with an index error.
            for (int s = 0; s < sheets.length; s += 2) {
                Sheet sheet = workbook.createSheet((String) sheets[s]);
                String[][] rows = (String[][]) sheets[s + 1];
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        // For example, the row {null, "yes"} creates only cell 1, so cell 0 is
                        // missing, just as a blank cell would read.
                        if (rows[r][c] != null) {
                            row.createCell(c).setCellValue(rows[r][c]);
                        }
                    }
                }
            }
            workbook.write(out);
        }
        return file;
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // The test thread blocks for the result. An exception in the action comes back wrapped in
        // an ExecutionException, and a wait past ten seconds throws a TimeoutException. fx must
        // not be called on the FX thread itself, because it would then wait for work queued behind
        // itself.
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Works like Callable<Boolean> but returns a primitive, so waitUntil's lambdas can throw
     * checked exceptions.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    private static void waitUntil(Check check) throws Exception {
        // Polls every 50 milliseconds for up to ten seconds. Most checks go through fx, so each
        // poll also waits for the FX thread.
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
