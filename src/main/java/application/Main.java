/*
 * Runs a JavaFX window that loads a spreadsheet's sheet names and then one sheet's rows, each on a
 * background task, and shows them in a cell-selectable table. The user picks columns, and their
 * cell texts are gathered into SelectedColumnInfo entries that are looked up by sheet and column
 * name in the static workingColumns list and referenced from selectedColumns. Calculate sums word
 * counts, subtracts words of strings shared between selected columns, and derives a price and a
 * day count from the price box and the config property daysToTranslate. Save report copies those
 * box texts into a template workbook, and it stays disabled until Calculate has run once. Opening
 * a file resets the column lists, and the file path is kept only in the file name box, which later
 * sheet loads read back.
 */
package application;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Main holds the controls as fields so that the button handlers created in start can reach them
 * later; launch creates the instance and calls start.
 */
public class Main extends Application {
 
    private TextField fileNameBox;
    private ChoiceBox selectSheetBox;
    private ProgressIndicator sheetsLoadProgress;
    private ProgressIndicator loadProgress;
    private TableView table;
    private ListView<String> selectedColumnsView;
    private TextField numberOfWords;
    private TextField wordsInRepeatedStrings;
    private TextField numberOfWordsDistinct;
    private TextField priceForWordBox;
    private TextField totalPriceBox;
    private TextField daysToTranslate;
    private Label numberOfWordsLabel;
    private Label wordsInRepeatedStringsLabel;
    private Label numberOfWordsDistinctLabel;
    private Label priceForWordBoxLabel;
    private Label totalPriceBoxLabel;
    private Label daysToTranslateLabel;
    Button saveReportButton;
    
    /**
     * Entries here are the same objects that selectedColumns references, so words gathered while
     * adding a column stay in the workingColumns entry after that column is deleted from
     * selectedColumns.
     */
    public static List<SelectedColumnInfo> workingColumns;
    public static List<SelectedColumnInfo> selectedColumns;
    public static List<String> loadedSheets;
    /**
     * Position j in this list is taken as the name of table column j by Clicker and by both add
     * buttons, so its order must match the table's column order.
     */
    public static List<String> columnNamesInActiveSheet;
    /**
     * Recreated on every Calculate; countRepeatedCells adds each shared string here so its words
     * are subtracted only once per calculation.
     */
    public static List<String> repeatedWords;
    /**
     * Filled in start from config.properties; Calculate reads its daysToTranslate entry.
     */
    public static Properties prop;
    /**
     * Set once, so the sheet choice box gets a single index listener however many files are
     * opened.
     */
    private boolean sheetChangeListenerAdded;
	private Desktop desktop = Desktop.getDesktop();

    /**
     * Builds every control, places it on a grid, loads the properties and shows the stage; any
     * exception is only printed, and a missing config file is thrown before stage.show, so the
     * window then never appears.
     */
    @Override
    public void start(final Stage stage) {   
    	try{
	        BorderPane root = new BorderPane();
	        Button openButton = openFileChooser(stage);
	        
	        // Visual bounds leave out screen areas the desktop reserves, so the window fills the
	        // usable screen area.
	        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
	        
	        stage.setX(primaryScreenBounds.getMinX());
	        stage.setY(primaryScreenBounds.getMinY());
	        stage.setWidth(primaryScreenBounds.getWidth());
	        stage.setHeight(primaryScreenBounds.getHeight());
	        
	        Scene scene = new Scene(root, primaryScreenBounds.getWidth(), primaryScreenBounds.getHeight());
	        // The stylesheet is looked up next to the Main class; if it is absent, getResource
	        // returns null, toExternalForm throws, and the outer catch stops start before the
	        // window is shown.
	        scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
	  
	        GridPane inputGridPane = new GridPane();
	        inputGridPane.setPadding(new Insets(0, 10, 0, 10));
	        fileNameBox = new TextField("Filename");
	        fileNameBox.setEditable(false);
	        
	        // Starts with one empty entry until the sheet-name task replaces the items.
	        selectSheetBox = new ChoiceBox(FXCollections.observableArrayList(""));
	        // Both indicators show 0 until they are bound to a task's progress in the start…Task
	        // methods.
	        sheetsLoadProgress = new ProgressIndicator(0);
	        loadProgress = new ProgressIndicator(0);
	        table = new TableView();
	        // Cell selection in MULTIPLE mode makes getSelectedCells return one TablePosition per
	        // cell, which the add buttons walk to read cell texts.
	        table.getSelectionModel().setCellSelectionEnabled(true);
	        table.getSelectionModel().setSelectionMode(
	                  SelectionMode.MULTIPLE);
	        selectedColumnsView = new ListView<String>();
	    	// The only editable number box; Calculate parses it with Double.valueOf, so text like
	    	// "abc" throws NumberFormatException inside that handler.
	    	priceForWordBox = new TextField("0");
	    	totalPriceBox =  new TextField("0");
	    	totalPriceBox.setEditable(false);
	    	numberOfWords = new TextField("0");
	        numberOfWords.setEditable(false);
	    	numberOfWordsDistinct = new TextField("0");
	        wordsInRepeatedStrings = new TextField("0");
	        numberOfWordsDistinct.setEditable(false);
	        wordsInRepeatedStrings.setEditable(false);
	        daysToTranslate = new TextField("0");
	        daysToTranslate.setEditable(false);
	        totalPriceBox.setEditable(false);
	        totalPriceBox.setEditable(false);
	        numberOfWordsLabel = new Label("Total words:");
	        numberOfWordsDistinctLabel = new Label("Non-repeated words:");
	        wordsInRepeatedStringsLabel = new Label("Words in repeated strings");
	        priceForWordBoxLabel = new Label("Price per word:");
	        totalPriceBoxLabel = new Label("Total price:");
	        daysToTranslateLabel = new Label("Working days:");
	        
	        Button addColumnsButton = configureAddColumnsButton();
	        Button addAllColumnsOfTheSameNameButton = configureAddAllColumnsOfTheSameNameButton();
	        Button deleteColumnButton = configureDeleteColumnButton();
	        Button deleteAllColumnsButton = configureDeleteAllColumnsButton();
	        Button calculateButton = configureCalculateButton();
	        saveReportButton = configureSaveReportButton(stage);

	        // Turns a click into a whole-column selection: the focused cell's column is selected
	        // in every row, and a click on a header label whose text equals a column name replaces
	        // the selection with that column.
	        class Clicker implements EventHandler<MouseEvent> {

			    /**
			     * For each row index i, select(i, column) adds that cell to the selection, so with
			     * 50 rows the column ends with 50 selected cells.
			     */
			    @Override
			    public void handle(MouseEvent event) {
			    	TablePosition focusedCell = table.getFocusModel().getFocusedCell();
			    	for (int i=0; i<table.getItems().size(); i++ ) {
			    		table.getSelectionModel().select(i, focusedCell.getTableColumn());
			    	}
			    	if (event.getTarget() instanceof Label) {
					    // Names are matched by text, so if two columns share a name each match
					    // clears and reselects, and the last one wins.
					    for (int j=0; j<columnNamesInActiveSheet.size(); j++) {
					 	   if (columnNamesInActiveSheet.get(j).equals(((Label) event.getTarget()).getText())) {
					 		   table.getSelectionModel().clearSelection();
					 		   for (int i=0; i<table.getItems().size(); i++ ) {
						    		table.getSelectionModel().select(i, (TableColumn) table.getColumns().get(j));
					 		   }
					 	   }
					    }
			    	}
			    };
			}
            table.setOnMouseClicked(new Clicker());

			// Constraints are (column, row[, colSpan, rowSpan]); the table spans 14 columns and 4
			// rows, and the result labels and boxes sit in grid columns 4 and 5, rows 6 to 11.
			GridPane.setConstraints(openButton, 0, 0);
	        GridPane.setConstraints(fileNameBox, 1, 0);
	        GridPane.setConstraints(sheetsLoadProgress, 2, 0);
	        GridPane.setConstraints(loadProgress, 3, 0);        
	        GridPane.setConstraints(selectSheetBox, 0, 1, 3, 1);
	        GridPane.setConstraints(table, 0, 2, 14, 4);
	        GridPane.setConstraints(addColumnsButton, 0, 8);
	        GridPane.setConstraints(selectedColumnsView, 1, 6, 1, 8);
	        GridPane.setConstraints(addAllColumnsOfTheSameNameButton, 0, 9);   
	        GridPane.setConstraints(deleteColumnButton, 0, 10);
	        GridPane.setConstraints(deleteAllColumnsButton, 0, 11);
	        GridPane.setConstraints(calculateButton, 0, 12);
	        GridPane.setConstraints(saveReportButton, 0, 13);
	        GridPane.setConstraints(numberOfWordsLabel, 4, 6);
	        GridPane.setConstraints(numberOfWordsDistinctLabel, 4, 7);
	        GridPane.setConstraints(wordsInRepeatedStringsLabel, 4, 8);
	        GridPane.setConstraints(priceForWordBoxLabel, 4, 9);
	        GridPane.setConstraints(totalPriceBoxLabel, 4, 10);
	        GridPane.setConstraints(daysToTranslateLabel, 4, 11);
	        GridPane.setConstraints(numberOfWords, 5, 6);
	        GridPane.setConstraints(numberOfWordsDistinct, 5, 7);
	        GridPane.setConstraints(wordsInRepeatedStrings, 5, 8);
	        GridPane.setConstraints(priceForWordBox, 5, 9);
	        GridPane.setConstraints(totalPriceBox, 5, 10);
	        GridPane.setConstraints(daysToTranslate, 5, 11);

	        inputGridPane.setHgap(10);
	        inputGridPane.setVgap(10);
	        inputGridPane.getChildren().addAll(numberOfWordsLabel, numberOfWordsDistinctLabel, 
	        		priceForWordBoxLabel, totalPriceBoxLabel, daysToTranslateLabel, 
	                openButton, fileNameBox, selectSheetBox, 
	                sheetsLoadProgress, loadProgress, table, addColumnsButton, selectedColumnsView, 
	                calculateButton, saveReportButton, priceForWordBox, totalPriceBox, daysToTranslate, 
	                addAllColumnsOfTheSameNameButton, deleteColumnButton, deleteAllColumnsButton, 
	                numberOfWords, numberOfWordsDistinct, 
	                wordsInRepeatedStringsLabel, wordsInRepeatedStrings);

	        BackgroundFill backgroundFill = new BackgroundFill(Color.rgb(4, 99, 128), new CornerRadii(1), Insets.EMPTY);
	        // One Border instance is shared by all the controls styled below.
	        Border border = new Border(new BorderStroke(Color.rgb(4, 99, 128), 
	                BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1)));
	        
	        openButton.setBorder(border);
	    	fileNameBox.setBorder(border);
	    	selectSheetBox.setBorder(border);
	    	table.setBorder(border);
	        selectedColumnsView.setBorder(border);
	        addColumnsButton.setBorder(border);
	        addAllColumnsOfTheSameNameButton.setBorder(border);
	        deleteColumnButton.setBorder(border);
	        deleteAllColumnsButton.setBorder(border);
	        calculateButton.setBorder(border);
	        saveReportButton.setBorder(border);
	        
	        numberOfWords.setBorder(border);
	        wordsInRepeatedStrings.setBorder(border);
	        numberOfWordsDistinct.setBorder(border);
	    	priceForWordBox.setBorder(border);
	    	totalPriceBox.setBorder(border);
	    	daysToTranslate.setBorder(border);
	        
			// The properties are read through the class loader, so config.properties must be on
			// the classpath, not only in the working directory.
			prop = new Properties();	
			String propertiesFileName = "config.properties";
			
			//load settings from the config file on the classpath
		    InputStream inputStream = getClass().getClassLoader().getResourceAsStream(propertiesFileName);
		 
		    if (inputStream != null) {
		    	prop.load(inputStream);
		    } else {
		        throw new FileNotFoundException("Properties file not found in classpath");
		    }
	
	        // The VBox adds 12 pixels of spacing and padding around the grid before it becomes the
	        // centre of the BorderPane.
	        Pane rootGroup = new VBox(12);
	        rootGroup.getChildren().addAll(inputGridPane);
	        rootGroup.setPadding(new Insets(12, 12, 12, 12));
	        root.setCenter(rootGroup);
	        stage.setScene(scene);
	        stage.show();
    	}catch(Exception e)
    	{e.printStackTrace();}
    }
 
    public static void main(String[] args) {
        launch(args);
    }
    
    /**
     * Creates the open button; choosing a file resets the column lists and the list view, while
     * cancelling the dialog, which returns null, leaves the current file and selections untouched.
     */
    private Button openFileChooser(final Stage stage){
        final FileChooser fileChooser = new FileChooser();
        configureFileChooser(fileChooser);
        Button openButton = new Button("Select file...");
        openButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                File file = fileChooser.showOpenDialog(stage);
                if (file != null) { 
                    // New lists keep entries from the previous file from matching sheet and column
                    // names in the new one.
                    workingColumns = new ArrayList<SelectedColumnInfo>();
                    loadedSheets = new ArrayList<String>();
                    selectedColumns = new ArrayList<SelectedColumnInfo>();
                    selectedColumnsView.getItems().clear();
                    openFile(file, fileNameBox, selectSheetBox, sheetsLoadProgress);
                }
            }
        });
        return openButton;
    }
    
    private Button configureAddColumnsButton() {
    	Button button = new Button("          Add selected column          ");
    	EventHandler<MouseEvent> handler = new EventHandler <MouseEvent>() {
	    	
	        @Override
	        public void handle(MouseEvent  e){ 
	        	// The first selected cell decides which column is added, so cells selected in
	        	// other columns only contribute text, not a name.
	        	TableView.TableViewSelectionModel selectionModel = table.getSelectionModel();
	        	ObservableList selectedCells = selectionModel.getSelectedCells();
	        	TablePosition tablePosition = (TablePosition) selectedCells.get(0);
	        	// Adding a sheet and column pair that is already in selectedColumns does nothing,
	        	// and the table selection is kept.
	        	if ((getSelectedColumnInfoBySheetNameAndColumnName(selectSheetBox.getValue().toString(), columnNamesInActiveSheet.get(tablePosition.getColumn()), selectedColumns))==null) {
		        	SelectedColumnInfo sci = getSelectedColumnInfoBySheetNameAndColumnName(selectSheetBox.getValue().toString(), columnNamesInActiveSheet.get(tablePosition.getColumn()), workingColumns);
		        	selectedColumns.add(sci);
		        	selectedColumnsView.getItems().add(sci.toString());	
		        	// Words are stored when the sheet is first loaded, so the table is read only for
		        	// an entry without words. Deleting a column removes it from selectedColumns only,
		        	// so re-adding reuses the words already stored in the workingColumns entry.
		        	if (sci.getWords().isEmpty()) {
			     		// After a Clicker click the selection covers every row of the column;
			     		// cells whose value is null are skipped.
			     		for(int i=0; i<selectedCells.size(); i++) {
			     			//read each cell that was selected by a user
			     			TablePosition pos = (TablePosition) selectedCells.get(i);
			     			int row = pos.getRow();
			    
			     			//get the row content from one selected cell
			     			List<String> item = (List<String>) table.getItems().get(row);
			    
			     			//get the column
			     			TableColumn col = pos.getTableColumn();
			    
			     			//get the value in a particular column in the cell
			     			if (col.getCellObservableValue(item).getValue()!=null) {
			     				String data = col.getCellObservableValue(item).getValue().toString();
			     				sci.getWords().add(data);
			     				// Words are counted by splitting on single spaces: "big red car"
			     				// gives 3, "a  b" with two spaces gives 3 because of the empty
			     				// token, and an empty string gives 1.
			     				sci.setNumberOfWords(sci.getNumberOfWords()+data.split(" ").length);
			     			}
			     		}
		        	}
		        	// Clearing means the next add starts from a new selection instead of reusing
		        	// these cells.
		        	selectionModel.clearSelection();
	        	}
	        }
	    };
	    button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    	return button;
    }
    
    /**
     * Adds the column at the selected column index in every sheet by stepping the choice box
     * through each sheet; only the sheet on show when the button was clicked gets words from the
     * table.
     */
    private Button configureAddAllColumnsOfTheSameNameButton() {
    	Button button = new Button("Add selected column in all sheets");
    	EventHandler<MouseEvent> handler = new EventHandler <MouseEvent>() {
	    	
	        @Override
	        public void handle(MouseEvent  e){ 
	        	TableView.TableViewSelectionModel selectionModel = table.getSelectionModel();
	        	ObservableList selectedCells = selectionModel.getSelectedCells();
	        	TablePosition tablePosition = (TablePosition) selectedCells.get(0);
	        	// The table keeps showing this sheet until the loop ends, so the selected cells
	        	// belong to its entries only.
	        	Object shownSheet = selectSheetBox.getValue();
	        	// Each select fires the index listener, which starts a background load of that
	        	// sheet; the loop then leaves the choice box on the last sheet, so that sheet is
	        	// what the table shows afterwards.
	        	for (int sheetNumber = 0; sheetNumber < selectSheetBox.getItems().size(); sheetNumber++) {
	        		//change selection in choice box 
	        		selectSheetBox.getSelectionModel().select(sheetNumber);
	        		// Pauses the FX thread for 100 ms per sheet, so ten sheets block the window
	        		// for about a second.
	        		try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
	        		//if the given column does not exist ignore it
	        		if (columnNamesInActiveSheet.size()>tablePosition.getColumn() &&
	        				(getSelectedColumnInfoBySheetNameAndColumnName(selectSheetBox.getValue().toString(), columnNamesInActiveSheet.get(tablePosition.getColumn()), selectedColumns))==null) {
			    		//get a column info object and apply word data to it
			        	SelectedColumnInfo sci = getSelectedColumnInfoBySheetNameAndColumnName(selectSheetBox.getValue().toString(), columnNamesInActiveSheet.get(tablePosition.getColumn()), workingColumns);
			        	// The same object from workingColumns is added, so an entry for another
			        	// sheet joins with whatever words it already holds, which may be none and
			        	// then count as 0.
			        	selectedColumns.add(sci);
			        	//add the column to the selected columns view
			        	selectedColumnsView.getItems().add(sci.toString());	
			        	// Comparing with shownSheet keeps the selected cells, which belong to the
			        	// sheet on show, from being stored under another sheet's entry.
			        	if (sci.getWords().isEmpty() && sci.getSheetName().equals(shownSheet)) {
				     		for(int i=0; i<selectedCells.size(); i++) {
				     			//read each cell that was selected by a user
				     			TablePosition pos = (TablePosition) selectedCells.get(i);
				     			int row = pos.getRow();
				    
				     			//get the row content from one selected cell
				     			List<String> item = (List<String>) table.getItems().get(row);
				    
				     			//get the column
				     			TableColumn col = pos.getTableColumn();
				    
				     			//get the value in a particular column in the cell
				     			if (col.getCellObservableValue(item).getValue()!=null) {
				     				String data = col.getCellObservableValue(item).getValue().toString();
				     				//add info about current word to selectedColumn object
				     				sci.getWords().add(data);
				     				sci.setNumberOfWords(sci.getNumberOfWords()+data.split(" ").length);
				     			}
				     		}
			        	}
	        		}
	        	}
		    	selectionModel.clearSelection();
	        }
	    };
	    button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    	return button;
    }
    
    /**
     * Removes the highlighted list item and its entry from selectedColumns and then moves the
     * highlight to a neighbouring item.
     */
    private Button configureDeleteColumnButton() {
    	Button button = new Button("        Delete selected column        ");
    	EventHandler<MouseEvent> handler = new EventHandler <MouseEvent>() {
	    	
	        @Override
	        public void handle(MouseEvent  e){ 
	        	
	        	final int selectedIdx = selectedColumnsView.getSelectionModel().getSelectedIndex();
	        	//get the info of column from the string in selectedColumnView
	            String itemToRemove = selectedColumnsView.getSelectionModel().getSelectedItem();
	            if (itemToRemove == null) {
	                return;
	            }
	        	// The list item text is split on its first ": " into sheet and column name; a sheet
	        	// name holds no ":", while a column name may.
	        	String sheetName = itemToRemove.split(": ")[0];
	            // With limit 2 the rest of the text stays whole: "Sheet1: Notes: EN" gives column
	            // name "Notes: EN".
	            String columnName = itemToRemove.split(": ", 2)[1];
	            //get info object of a given column and remove it from the main list
	            SelectedColumnInfo sci = getSelectedColumnInfoBySheetNameAndColumnName(sheetName, columnName, selectedColumns);
	            // The entry leaves selectedColumns only; its workingColumns copy keeps its words,
	            // and remove does nothing if no entry matched.
	            selectedColumns.remove(sci);
	        	
	        	// Removing the last of three items (index 2) highlights index 1, and removing
	        	// index 0 of three keeps index 0, which is now the former second item.
	        	if (selectedIdx != -1) {
	        	    final int newSelectedIdx = 
	        	        (selectedIdx == selectedColumnsView.getItems().size() - 1)
	        	           ? selectedIdx - 1
	        	           : selectedIdx;

	        	    selectedColumnsView.getItems().remove(selectedIdx);
	        	    selectedColumnsView.getSelectionModel().select(newSelectedIdx);
	        	}
	        }
	    };
	    button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    	return button;
    }

    private Button configureDeleteAllColumnsButton() {
    	Button button = new Button("            Delete all columns            ");
    	// Empties both the selection list and its view; the entries in workingColumns keep their
    	// stored words.
    	EventHandler<MouseEvent> handler = new EventHandler <MouseEvent>() {
	    	
	        @Override
	        public void handle(MouseEvent  e){ 
	        	//remove all columns from the main list
	        	selectedColumns.clear();
	        	//remove all columns from the view
	        	selectedColumnsView.getItems().clear();
	        }
	    };
	    button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    	return button;
    }
    
    /**
     * Computes totals only from selectedColumns, so columns must be added before Calculate is
     * pressed.
     */
    private Button configureCalculateButton() {
    	Button button = new Button("               Calculate data                ");
    	EventHandler<MouseEvent> handler = new EventHandler <MouseEvent>() {
	    	
	        @Override
	        public void handle(MouseEvent  e){ 
	        	// int sums; counts are whole words from the split in the add handlers.
	        	int wordCount = 0;  
	        	int distinctWordCount = 0;
	        	repeatedWords = new ArrayList<String>();
	        	//Iterate trough all the columns selected and count all repeated cells, 
	        	for(SelectedColumnInfo sci : selectedColumns) {
	        		// Each column adds its full count to both totals, and words of strings it
	        		// shares with any other selected column are then taken back out of the
	        		// distinct total.
	        		wordCount+=sci.getNumberOfWords();
	        		distinctWordCount+=sci.getNumberOfWords();
	        		for(SelectedColumnInfo sci2 : selectedColumns) {
	        			if (sci == sci2) continue; 
	        			distinctWordCount -= countRepeatedCells(sci, sci2);
	        		}
	        	}
	        	//set all the boxes with the right text
	        	numberOfWords.setText(String.valueOf(wordCount));
	        	// Trace: column A holds "hello world" and "ok" (3 words) and column B holds "hello
	        	// world" (2 words); the total is 5, A against B subtracts 2, B against A finds the
	        	// string already in repeatedWords and subtracts 0, so distinct is 3 and repeated
	        	// is 2.
	        	numberOfWordsDistinct.setText(String.valueOf(distinctWordCount));
	        	wordsInRepeatedStrings.setText(String.valueOf(wordCount-distinctWordCount));
	        	// Price is total words times the price box, e.g. 5 words at 0.1 is 0.5, shown as
	        	// "0.50"; String.format uses the default locale, so the decimal mark may be a
	        	// comma.
	        	Double totalPrice = wordCount*Double.valueOf(priceForWordBox.getText());
	        	totalPriceBox.setText(String.format("%.2f", totalPrice));
	        	// Integer division plus one: 5 words with daysToTranslate 2000 gives 0+1 = 1 day,
	        	// 4000 words gives 2+1 = 3, and a config value of 0 throws ArithmeticException.
	        	daysToTranslate.setText(String.valueOf(wordCount/Integer.valueOf(prop.get("daysToTranslate").toString())+1));
	        	//unblock save report button
	        	saveReportButton.setDisable(false);
	        	
	        }
	    };
	    button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    	return button;
    }
    

    /**
     * The button starts disabled and Calculate enables it, so the report always copies box texts
     * from a finished calculation.
     */
    private Button configureSaveReportButton(final Stage window) {
    	Button button = new Button("                Save report...                 ");
    	button.setDisable(true);
    	EventHandler<MouseEvent> handler = new EventHandler <MouseEvent>() {
	    	
    		@Override
	        public void handle(MouseEvent e){
    	        // pick a file
    	        final FileChooser fileChooser = new FileChooser();
    	        //prepare extension filter
    	        FileChooser.ExtensionFilter extFilter = 
                        new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xls");
    	        // Only the .xls filter is offered because the report is written from an .xls
    	        // template.
    	        fileChooser.getExtensionFilters().add(extFilter);
	        	fileChooser.setTitle("Save file");
	        	//set default filename
	        	fileChooser.setInitialFileName("report.xls");
	            // The dialog returns null on cancel, and then nothing is written.
	            File dest = fileChooser.showSaveDialog(window);
    	        if (dest != null) {
					try {
						 // A null result is turned into an IOException so that template and write
						 // failures reach the same alert; the temp file is deleted only after a
						 // successful copy.
						 File tempFile = writeXLSFile();
						 if (tempFile == null) {
							 throw new IOException("the report could not be written");
						 }
					     //move file from temporary directory to chosen one
						 Files.copy(tempFile.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
						 //delete temporary file
						 tempFile.delete();
					} catch (IOException ex) {
						ex.printStackTrace();
						new Alert(Alert.AlertType.ERROR, "The report was not saved: " + ex.getMessage()).showAndWait();
					}
    	        }
	        }
	    };
	    button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    	return button;   	
    }
    
    /**
     * Returns the number of words, not cells, in strings that occur in both columns and are not
     * yet in repeatedWords, adding each such string to repeatedWords as it goes.
     */
    private int countRepeatedCells(SelectedColumnInfo sci, SelectedColumnInfo sci2) {
    	int repeatedCells = 0;
		// Every pair of cells is compared; a string that occurs twice in sci is still counted once
		// because the second time it is already in repeatedWords.
		for (String cell : sci.getWords()) {
			for (String cell2 : sci2.getWords()) {
				if (cell.equals(cell2)) {
					//check if the given string was already counted
				    boolean wordWasUsed = false;
				    for(String word : repeatedWords) {
				    	if (word.equals(cell)) {
				    		wordWasUsed=true;
				    		break;
				    	}
				    }
				    //if the string was not used yet then increment repeated cell counter and
				    //add the word to the list to prevent counting it again.
				    if (!wordWasUsed) {
				    	repeatedWords.add(cell);
				    	repeatedCells+=cell.split(" ").length;
					}
				}
			}
		}
		return repeatedCells;
    }
    
    /**
     * The text field is the only place the path is kept; later sheet loads read it back from
     * fileNameBox.
     */
    private void openFile(File file, TextField tf, ChoiceBox cbx, ProgressIndicator pi) {
        tf.setText(file.getAbsolutePath());
        startGetWorkSheetNamesTask(file, cbx, pi);
    }

    
    /**
     * Starts a task that lists the sheet names; Task handlers such as setOnSucceeded run on the FX
     * thread, so the choice box and table are updated safely from there.
     */
    private void startGetWorkSheetNamesTask(File xlsFile, final ChoiceBox<String> cbxXlsSheetNames, ProgressIndicator progress) {
    	//create a new task returning names of sheets
    	GetWorkSheetNames wsnTask = new GetWorkSheetNames(xlsFile);
    	//bind progress indicator to the task
		progress.progressProperty().bind(wsnTask.progressProperty());
		//set the handler for results from the GetWorkSheetNames
		wsnTask.setOnSucceeded(new EventHandler<Event>(){
			// The task's value is the list of sheet names; replacing the items clears the
			// selection, and selecting index 0 then chooses the first sheet.
			public void handle(Event evt){
				cbxXlsSheetNames.setItems((ObservableList<String>) wsnTask.getValue());
				selectSheetBox.getSelectionModel().select(0);
				// The first sheet is loaded by this explicit call because, for the first file, the
				// index listener is not yet attached when index 0 is selected.
				try {
					//task to get the data from the first sheet
					startLoadXlsFileContentsTask(fileNameBox.getText(), selectSheetBox.getSelectionModel().getSelectedItem().toString(), table, loadProgress);
				    //add a listener if the selected sheet is changed; the first file's listener serves
				    //later files too, as it reads the file name and sheet names when called
					if (sheetChangeListenerAdded) {
						// A listener added for every file would stack and start one load per
						// listener on each sheet change.
						return;
					}
					sheetChangeListenerAdded = true;
					selectSheetBox.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
					    public void changed(ObservableValue ov, Number value, Number new_value) {
					    	try {
								// Every sheet index, 0 and up, reloads; the -1 reported when a newly
								// opened file replaces the items loads nothing.
								if (new_value.intValue()>=0) {
									// Reads the file name from fileNameBox at call time, so the
									// same listener loads sheets of whichever file is currently
									// open.
									startLoadXlsFileContentsTask(fileNameBox.getText(), selectSheetBox.getItems().get(new_value.intValue()).toString(), table, loadProgress);
								}
					    	} catch (InvalidFormatException | IOException e) { e.printStackTrace(); }
					    }    
					});
				} catch (InvalidFormatException | IOException e) { e.printStackTrace(); }
			}
		});
        
		//operation done by the task is done in the background in a separate thread
		Thread thread = new Thread(wsnTask);
		// A daemon thread does not keep the JVM running after the window closes.
		thread.setDaemon(true);
		thread.start();
    }

    /**
     * Opens in the user's home directory and offers .xls and .xlsx filters.
     */
    private static void configureFileChooser(final FileChooser fileChooser) {
            fileChooser.setTitle("Select sheet...");
            fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
            );                 
            fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("XLS", "*.xls"),
                new FileChooser.ExtensionFilter("XLSX", "*.xlsx")
            );
    }
    
    /**
     * Each call starts its own thread and rebinds the indicator to the newest task; whichever task
     * finishes last fills the table.
     */
    private void startLoadXlsFileContentsTask(String fileName, String sheetName, TableView table, ProgressIndicator progress) throws IOException, InvalidFormatException {
    	GetWorkSheetContent wscTask = new GetWorkSheetContent(fileName, sheetName);
		progress.progressProperty().bind(wscTask.progressProperty());
		wscTask.setOnSucceeded(new EventHandler<Event>(){
			public void handle(Event evt){
				populateTable((GetWorkSheetContent.Result) wscTask.getValue(), table);
			}
		});
		Thread thread = new Thread(wscTask);
		thread.setDaemon(true);
		thread.start();
    }
    
    /**
     * Rebuilds the table from scratch: one column per name, all sharing one XlsCellValueFactory,
     * so column index j matches result.colNames[j].
     */
    private void populateTable(GetWorkSheetContent.Result result, TableView table) {
    	Callback callback = new XlsCellValueFactory();
        table.getColumns().clear();
        for(String s : result.colNames) {
            TableColumn tableColumn = new TableColumn(s);
            // Sorting is turned off, so rows stay in the order the task produced them.
            tableColumn.setSortable(false);
            tableColumn.setCellValueFactory(callback); // using custom callback
            table.getColumns().add(tableColumn);
        }        
        table.setItems(result.rows);
    }

    /**
     * Linear search for the first entry that matches both names; it returns null when none does,
     * which the add buttons use as the "not yet added" test.
     */
    public SelectedColumnInfo getSelectedColumnInfoBySheetNameAndColumnName(
    		String sheetName, String columnName, List<SelectedColumnInfo> list) {
        for (SelectedColumnInfo column : list) {
            if (column.getColumnName().equals(columnName) && column.getSheetName().equals(sheetName)) {
                return column;
            }
        }
        return null;
    }
    
    /**
     * Fills rows 0 to 5 of the first sheet of the template at app/Reportschema.xls with labels and
     * the result box texts. The paths are relative to the working directory. It returns the
     * written temp file, or null if the template cannot be read or writing fails.
     */
    private File writeXLSFile() {
		// The template path and, below, the temp path are relative to the working directory, so
		// they resolve under the folder the program is started from.
		Workbook workbook = null;
		File report = new File("app/Reportschema.xls");
		try {
			workbook = WorkbookFactory.create(report);
		} catch (EncryptedDocumentException | InvalidFormatException | IOException e1) {
			e1.printStackTrace();
			return null;
		}
		// Only the first sheet of the template is written to.
		Sheet reportSheet = workbook.getSheetAt(0);
		//create "header" style cell font
		CellStyle my_style = workbook.createCellStyle();
		// The bold style is applied only to the label cells in column 0; the value cells keep the
		// default style.
		Font my_font = workbook.createFont();
		my_font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		my_style.setFont(my_font);

		Row row1 = reportSheet.createRow(0);
		Cell cell01 = row1.createCell(0);  
		cell01.setCellValue("Total number of words:");
		cell01.setCellStyle(my_style);
		Cell cell11 = row1.createCell(1);  
		// Values are copied as the boxes' text, so the report stores strings such as "0.50" rather
		// than numbers.
		cell11.setCellValue(numberOfWords.getText());

		Row row2 = reportSheet.createRow(1);
		Cell cell02 = row2.createCell(0);  
		cell02.setCellValue("Total number of distinct words:");
		cell02.setCellStyle(my_style);
		Cell cell12 = row2.createCell(1); 
		cell12.setCellValue(numberOfWordsDistinct.getText());
		
		Row row3 = reportSheet.createRow(2);
		Cell cell03 = row3.createCell(0);  
		cell03.setCellValue("Total number of repeated words:");
		cell03.setCellStyle(my_style);
		Cell cell13 = row3.createCell(1); 
		cell13.setCellValue(wordsInRepeatedStrings.getText());
		
		Row row4 = reportSheet.createRow(3);
		Cell cell04 = row4.createCell(0);  
		cell04.setCellValue("Price per word:");
		cell04.setCellStyle(my_style);
		Cell cell14 = row4.createCell(1); 
		cell14.setCellValue(priceForWordBox.getText());
		
		Row row5 = reportSheet.createRow(4);
		Cell cell05 = row5.createCell(0);  
		cell05.setCellValue("Total price:");
		cell05.setCellStyle(my_style);
		Cell cell15 = row5.createCell(1); 
		cell15.setCellValue(totalPriceBox.getText());
		
		Row row6 = reportSheet.createRow(5);
		Cell cell06 = row6.createCell(0);  
		cell06.setCellValue("Working days:");
		cell06.setCellStyle(my_style);
		Cell cell16 = row6.createCell(1); 
		cell16.setCellValue(daysToTranslate.getText());
		
		try {
			// The temp file has a fixed name, so each save overwrites the previous one before it
			// is copied to the chosen path.
			FileOutputStream fos = new FileOutputStream("app/tempReport.xls");
			workbook.write(fos);
			fos.close();
			workbook.close();
			return new File("app/tempReport.xls");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    
}
