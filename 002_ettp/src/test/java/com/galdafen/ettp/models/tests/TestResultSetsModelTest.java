package com.galdafen.ettp.models.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galdafen.ettp.models.tests.TestResultSetsModel.SetNode;
import com.galdafen.ettp.models.tree.ITreeListener;
import com.galdafen.ettp.models.tree.TreeChangeEvent;
import com.galdafen.ettp.models.tree.TreeNode;
import com.galdafen.ettp.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The model's rules that run without the workbench. Removing traces and normalize() resolve trace
 * nodes through the running workspace (getFileForLocation), so they are not tested here.
 */
public class TestResultSetsModelTest {

	@BeforeClass
	public static void setPlugin() {
		// NEW_SET_NAME is read through the plug-in; without a bundle it is the unlocalized key.
		Utilities.setPlugin(new AbstractUIPlugin() {
		});
	}

	/** A workspace file that knows only its location, which is all TraceNode.setTrace reads. */
	private static IFile file(final String location) {
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class[] { IFile.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return new Path(location); // getLocation()
					}
				});
	}

	@Test
	public void newSetTakesFirstFreeNumber() {
		TestResultSetsModel model = new TestResultSetsModel();
		model.addTraces(new IFile[] { file("/ws/p/a.xml") });
		model.addTraces(new IFile[] { file("/ws/p/b.xml") });
		model.addTraces(new IFile[] { file("/ws/p/c.xml") });
		model.removeChildren(new TreeNode[] { model.getChildren()[0] });
		model.addTraces(new IFile[] { file("/ws/p/d.xml") });
		String n = TestResultSetsModel.NEW_SET_NAME;
		assertArrayEquals(new Object[] { n + 2, n + 3, n + 1 }, model.getElements());
	}

	@Test
	public void traceAddedTwiceToASetIsKeptOnce() {
		TestResultSetsModel model = new TestResultSetsModel();
		model.addTraces(new IFile[] { file("/ws/p/a.xml"), file("/ws/p/b.xml") });
		SetNode set = (SetNode) model.getChildren()[0];
		model.addTraces(set, new IFile[] { file("/ws/p/a.xml"), file("/ws/p/c.xml") });
		assertArrayEquals(new Object[] { "/ws/p/a.xml", "/ws/p/b.xml", "/ws/p/c.xml" }, set.getElements());
		assertEquals(1, model.getChildren().length);
	}

	/** The view listens on the model, and SaveParticipant serializes the model whole. */
	@Test
	public void modelWithAListenerIsSavedAndRestored() throws Exception {
		TestResultSetsModel model = new TestResultSetsModel();
		model.addTraces(new IFile[] { file("/ws/p/a.xml") });
		model.addListener(new ITreeListener() {
			public void treeChanged(TreeChangeEvent e) {
			}
		});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(model);
		TestResultSetsModel restored = (TestResultSetsModel) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertArrayEquals(model.getElements(), restored.getElements());
		assertArrayEquals(new Object[] { "/ws/p/a.xml" }, restored.getChildren()[0].getElements());
	}
}
