/*
 * Outline page showing a loaded trace as a tree: the threads of the trace's first instance, a
 * Scenarios and/or Failures group under each thread, and the scenarios and failures under those
 * groups. A StackLayout switches between a message label and the tree, driven by setText,
 * showLabel and showTree. setTrace may come before or after createControl: if it comes before, the
 * trace is only stored and createControl installs it; if after, the content provider and input are
 * set at once. Clicking a scenario or failure moves the trace player to its line.
 */
package com.galdafen.ettp.editors.utt.outline;

import com.galdafen.atp.tree.Node;
import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.trace.structure.Trace;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class TraceOutline implements IContentOutlinePage {
	private Tree tree;
	private TreeViewer treeViewer;
	private Composite group;
	private Label label;
	private Trace trace;
	private boolean needSetModel;
	private final TracePlayer player;

	public TraceOutline(TracePlayer tracePlayer) {
		player = tracePlayer;
	}

	/**
	 * The text for a scenario or failure is built by concatenating with "", so a null name or null
	 * info shows as "null". Elements of any other type get null text.
	 */
	private class LabelProvider implements ILabelProvider {
		public Image getImage(Object element) {
			return null;
		}

		public String getText(Object element) {
			if (element instanceof Trace.Thread) {
				return "Thread: " + ((Trace.Thread) element).getId();
			} else if (element instanceof ScenarioGroup) {
				return "Scenarios";
			} else if (element instanceof FailureGroup) {
				return "Failures";
			} else if (element instanceof Trace.Scenario) {
				return "" + ((Trace.Scenario) element).getName();
			} else if (element instanceof Trace.Failure) {
				return "" + ((Trace.Failure) element).getException().getInfo();
			}
			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}

	/**
	 * A tree node standing for one thread's scenario list; it keeps the thread so that getParent
	 * can walk back up. getChildren creates a new group on every call, and groups compare by
	 * identity.
	 */
	private class ScenarioGroup {
		private Trace.Thread thread;
		private List scenarios;

		public List getScenarios() {
			return scenarios;
		}

		public void setScenarios(List scenarios) {
			this.scenarios = scenarios;
		}

		public Trace.Thread getThread() {
			return thread;
		}

		public void setThread(Trace.Thread thread) {
			this.thread = thread;
		}
	}

	/**
	 * Does for a thread's failure list what ScenarioGroup does for its scenarios.
	 */
	private class FailureGroup {
		private Trace.Thread thread;
		private List failures;

		public List getFailures() {
			return failures;
		}

		public void setFailures(List failures) {
			this.failures = failures;
		}

		public Trace.Thread getThread() {
			return thread;
		}

		public void setThread(Trace.Thread thread) {
			this.thread = thread;
		}

	}

	private class ContentProvider implements ITreeContentProvider {
		/**
		 * Only the threads of the first instance are shown. A trace with no instances, or an
		 * element of any type not handled here, gets an empty array.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Trace) {
				Trace trace = (Trace) parentElement;
				List instances = trace.getInstances();
				if (instances.size() > 0) {
					Trace.Instance instance = (Trace.Instance) instances.
						get(0);
					return instance.getThreadList().toArray();
				}
			} else if (parentElement instanceof Trace.Thread) {
				Trace.Thread thread = (Trace.Thread) parentElement;
				List result = new ArrayList();
				List scenarioList = thread.getScenarioList();
				// A thread gets a group only for a non-empty list, so a thread with neither
				// scenarios nor failures expands to nothing even though hasChildren reports
				// children.
				if (scenarioList.size() > 0) {
					ScenarioGroup scenarioGroup = new ScenarioGroup();
					scenarioGroup.setThread(thread);
					scenarioGroup.setScenarios(scenarioList);
					result.add(scenarioGroup);
				}
				List failureList = thread.getFailureList();
				if (failureList.size() > 0) {
					FailureGroup failureGroup = new FailureGroup();
					failureGroup.setThread(thread);
					failureGroup.setFailures(thread.getFailureList());
					result.add(failureGroup);
				}
				return result.toArray();
			} else if (parentElement instanceof ScenarioGroup) {
				ScenarioGroup scenarioGroup = (ScenarioGroup) parentElement;
				return scenarioGroup.getScenarios().toArray();
			} else if (parentElement instanceof FailureGroup) {
				FailureGroup failureGroup = (FailureGroup) parentElement;
				return failureGroup.getFailures().toArray();
			}
			return new Object[] {};
		}

		/**
		 * Trace model objects reach their parent through Node; the groups report their thread.
		 */
		public Object getParent(Object element) {
			if (element instanceof Node) {
				return ((Node) element).getParent();
			}
			if (element instanceof ScenarioGroup) {
				return ((ScenarioGroup) element).getThread();
			}
			if (element instanceof FailureGroup) {
				return ((FailureGroup) element).getThread();
			}
			return null;
		}

		/**
		 * This decides by type only, not by content, so every trace, thread and group shows an
		 * expand arrow.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof Trace || element instanceof Trace.Thread ||
					element instanceof ScenarioGroup ||
					element instanceof FailureGroup) {
				return true;
			}
			return false;
		}

		/**
		 * The top-level elements are the input's children, which are the threads when the input is
		 * a trace.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement != null) {
				return getChildren(inputElement);
			}
			return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	public void dispose() {
	}

	/**
	 * Both the tree and the label live in one composite under a StackLayout, and the page starts
	 * with the label showing the not-loaded text. The label text is not changed here when the tree
	 * is shown.
	 */
	public void createControl(Composite parent) {
		group = new Composite(parent, 32);
		group.setLayout(new StackLayout());
		tree = new Tree(group, SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer = new TreeViewer(tree);
		treeViewer.setLabelProvider(new LabelProvider());
		label = new Label(group, SWT.CENTER | SWT.WRAP);
		group.pack();
		setText("Trace is not completely loaded");
		showLabel();
		// The content provider is installed only once a trace is known, so the tree stays empty
		// before then; a trace already known (also when the Outline view is opened again) is
		// shown at once.
		if (trace != null) {
			treeViewer.setContentProvider(new ContentProvider());
			treeViewer.setInput(trace);
			showTree();
		}
		// Only the first selected item is read. A scenario moves the player to its start line and
		// a failure to its own line; group and thread nodes do nothing.
		tree.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Object object = ((Tree) e.getSource()).getSelection()[0].
					getData();
				if (object instanceof Trace.Scenario) {
					player.setCurrentLine(((Trace.Scenario) object).
						getStartLine());
				} else if (object instanceof Trace.Failure) {
					player.setCurrentLine(((Trace.Failure) object).getLine());
				}
			}
		});
	}

	public Control getControl() {
		return group;
	}

	public void setActionBars(IActionBars actionBars) {
	}

	public void setFocus() {
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public ISelection getSelection() {
		return null;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener
			listener) {
	}

	public void setSelection(ISelection selection) {
	}

	/**
	 * Works only after createControl, which creates the label; null text is rejected with
	 * IllegalArgumentException.
	 */
	public void setText(String text) {
		if (text == null) {
			throw new IllegalArgumentException("Text is null");
		}
		label.setText(text);
	}

	/**
	 * Does nothing before createControl because group is still null, and the same holds for
	 * showTree.
	 */
	public void showLabel() {
		if (group != null) {
			((StackLayout) group.getLayout()).topControl = label;
			group.layout();
		}
	}

	public void showTree() {
		if (group != null) {
			((StackLayout) group.getLayout()).topControl = tree;
			group.layout();
		}
	}

	/**
	 * Before createControl, only the trace is stored and needSetModel is raised; createControl
	 * then checks trace itself. After createControl, a fresh content provider and the new input
	 * are set and the whole tree is expanded. This does not bring the tree to the top; callers use
	 * showTree for that.
	 */
	public void setTrace(Trace trace) {
		this.trace = trace;
		if (treeViewer == null) {
			needSetModel = true;
		} else {
			treeViewer.setContentProvider(new ContentProvider());
			treeViewer.setInput(trace);
			treeViewer.expandAll();
		}
	}

	public Trace getTrace() {
		return trace;
	}
}
