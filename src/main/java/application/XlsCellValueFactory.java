package application;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Gives each table cell the text at its column's position in the row's list, or null past the
 * end of a short row.
 */
public class XlsCellValueFactory implements Callback<TableColumn.CellDataFeatures<List<String>, String>, ObservableValue<String>> {

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<List<String>, String> features) {
        int index = features.getTableView().getColumns().indexOf(features.getTableColumn());
        List<String> row = features.getValue();
        return new ReadOnlyObjectWrapper<String>(index < row.size() ? row.get(index) : null);
    }
}
