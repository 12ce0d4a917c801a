/*
 * Search result page that lists the elements of a GaldafenSearchResult in a two-column table: the
 * element's label and the line, which is the offset of its first match. The content provider
 * stores each new input in the result field, which the sorter, label provider, elementsChanged and
 * handleOpen all read. createTableViewer builds the columns and their header click handlers, and
 * configureTableViewer then creates the sorter that those handlers change. Opening a row moves the
 * trace player of the result's viewer to that element's first match.
 */
package com.galdafen.ettp.views;

import com.galdafen.ettp.editors.utt.TraceLabelProvider;
import com.galdafen.ettp.search.GaldafenSearchQuery;
import com.galdafen.ettp.search.GaldafenSearchResult;
import com.galdafen.trace.structure.Trace;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SearchView extends AbstractTextSearchViewPage{
	
	/**
	 * Holds the current input, set by ContentProvider.inputChanged; it is null until an input
	 * arrives.
	 */
	private GaldafenSearchResult result = null;
	/**
	 * Created in configureTableViewer; the column header listeners read and change it.
	 */
	private SearchViewerSorter sorter = null;
	private TableViewer tableViewer = null;
	
	public SearchView(){
		// With only the flat layout flag, the page shows the table viewer, so the tree viewer
		// hooks below stay empty.
		super(AbstractTextSearchViewPage.FLAG_LAYOUT_FLAT);
	}

  @Override
  protected void elementsChanged(Object[] updatedElements) {
      // For each changed element, a positive match count updates its row or adds a missing one,
      // and a count of zero removes the row.
      TableViewer viewer= (TableViewer) getViewer();
      for (int i= 0; i < updatedElements.length; i++) {
          if (result.getMatchCount(updatedElements[i]) > 0) {
              if (viewer.testFindItem(updatedElements[i]) != null)
                  viewer.update(updatedElements[i], null);
              else
                  viewer.add(updatedElements[i]);
          } else {
              viewer.remove(updatedElements[i]);
          }
      }
  }

  @Override
  protected void handleOpen(OpenEvent event) {
    // Only the first selected element is used; any other selected rows are ignored.
    Trace.StructuralElement se = (Trace.StructuralElement)
      ((IStructuredSelection)event.getSelection()).getFirstElement();
    
    // Moves the trace player to the first match of the opened element, so the element needs at
    // least one match. A closed editor has no player left to move.
    if (result.getViewer().getTracePlayer() != null)
      result.getViewer().getTracePlayer().setCurrentLine( result.getMatches(se)[0].getOffset());
  }

  @Override
  protected void clear() {
  }

  @Override
  protected void configureTreeViewer(TreeViewer viewer) {
  }

  @Override
  protected TableViewer createTableViewer(Composite parent) {
  	
    Table table = new Table(parent, SWT.H_SCROLL |
        SWT.V_SCROLL | SWT.FULL_SELECTION);
    
    // Column 0 gets no text here; inputChanged sets its header to the query's search field.
    TableColumn column= new TableColumn(table, SWT.NONE);

		column.setWidth(500);
		// A click on the column already sorted flips the direction, and a click on another column
		// switches to it while keeping the direction. Sorted by line ascending, clicking Line
		// gives descending; then clicking column 0 sorts by label, still descending.
		column.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				if(sorter.getColumn() == 0){
					sorter.setReverse(!sorter.isReverse());
				}else{
					sorter.setColumn(0);
				}
				tableViewer.refresh();
			}
		});
		
		table.showColumn(column);
		
		column= new TableColumn(table, SWT.NONE);
		column.setWidth(50);
		column.setText("Line");
		column.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				if(sorter.getColumn() == 1){
					sorter.setReverse(!sorter.isReverse());
				}else{
					sorter.setColumn(1);
				}
				tableViewer.refresh();
			}
		});
		table.showColumn(column);

    table.setLinesVisible(true);
    table.setHeaderVisible(true);


    // Kept in a field so that the header listeners can refresh it after changing the sorter.
    tableViewer = new TableViewer(table);
    return tableViewer;
  }

  @Override
  protected void configureTableViewer(TableViewer viewer) {
      viewer.setContentProvider(new ContentProvider());
      viewer.setLabelProvider(new LabelProvider());
      
      sorter = new SearchViewerSorter();
      // The table starts sorted by line in ascending order, since reverse starts false.
      sorter.setColumn(1);
      viewer.setSorter(sorter);
  }
  
  
  private class SearchViewerSorter extends ViewerSorter{
  	
  	private int column;
  	private boolean reverse;
  	
  	@Override
  	public int compare(Viewer viewer, Object e1, Object e2){
  		Trace.StructuralElement se1 = (Trace.StructuralElement) e1;
  		Trace.StructuralElement se2 = (Trace.StructuralElement) e2;
  		
  		// Both elements need at least one match, because the line is read from the first one.
  		int line1 = result.getMatches(se1)[0].getOffset();
  		int line2 = result.getMatches(se2)[0].getOffset();
  		
  		int direction = 1;
  		// direction turns every comparison around when reverse is set.
  		if(reverse) direction = -1;
  		
  		// Any column other than 0 or 1 gives 0, which leaves the elements' relative order
  		// unchanged.
  		switch(column){
  		case 0:
  			TraceLabelProvider labelProvider = result.getViewer().getTraceLabelProvider();
  			// A closed editor has dropped its label provider; a plain one labels its matches.
  			if (labelProvider == null) labelProvider = new TraceLabelProvider();
    		// Equal labels fall back to line order in the same direction.
    		int comparison = direction * labelProvider.getText(se1).compareTo(labelProvider.getText(se2));
  			if(comparison == 0){
  				//sort by line number
  				return direction * new Integer(line1).compareTo(new Integer(line2));
  			}else{
  				return comparison;
  			}
  		case 1:
  			return direction * new Integer(line1).compareTo(new Integer(line2));
  		}
  		return 0;
  	}

		public int getColumn() {
			return column;
		}
		public void setColumn(int column) {
			this.column = column;
		}
		public boolean isReverse() {
			return reverse;
		}
		public void setReverse(boolean reverse) {
			this.reverse = reverse;
		}
  }
  private class ContentProvider implements IStructuredContentProvider{

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Sets the outer field read by the sorter and the label provider. The header of column
			// 0 names the kind of the shown result's rows.
			result = (GaldafenSearchResult)newInput;
			
			if(result != null){
				Table table = ((TableViewer)viewer).getTable();
				
				// The result's query must be a GaldafenSearchQuery; its search field names the
				// kind of element in column 0.
				table.getColumn(0).setText(((GaldafenSearchQuery)result.getQuery()).getSearchField());
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			GaldafenSearchResult result = (GaldafenSearchResult)inputElement;
			// The rows are the result's elements.
			return result.getElements();
		}
  	
  }
  
  private class LabelProvider implements ITableLabelProvider{

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column 0 uses the same fallback label provider as the sorter, so label sorting
			// follows the shown text. Column 1 shows the first match's offset, and any other index
			// gets null.
			Trace.StructuralElement se = (Trace.StructuralElement) element;
			switch(columnIndex){
			case 0: 
				if (result.getViewer().getTraceLabelProvider() == null) return new TraceLabelProvider().getText(se);
				return result.getViewer().getTraceLabelProvider().getText(se);
			case 1:
				return result.getMatches(element)[0].getOffset() + "";
			}
			return null;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			// Returning false means no property change relabels a row; rows are updated through
			// elementsChanged instead.
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
  	
  }

}
