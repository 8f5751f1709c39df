/*
 * Builds a ListView file browser. updateListView reads a directory into FilenameListElement
 * entries, with ".." first when the directory has a parent, and FileClicked either navigates into
 * a directory or up, or hands a chosen file to the listener. _currentPath changes only after a
 * successful read, so on an error both the list and the path stay on the last good directory, and
 * the error text goes to fileDialogError. reinit reuses the same view with a new start directory
 * and listener.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

class FileDialogBuilder {
	/**
	 * Bits combined in FilenameListElement._flag; the ".." entry carries both of them.
	 */
	private static final short DIR_FLAG = 0x1;
	private static final short UPDIR_FLAG = 0x2;

	private static final String UP_DIRECTORY_NAME = "..";

	private Context _context;
	private ListView _fileListView;

	public interface FileSelectedListener {
		void selectedFile(File file);

		void fileDialogError(String error);
	}

	private FileSelectedListener _listener;

	public FileDialogBuilder(Context c, File initialPath, FileSelectedListener l) {
		_context = c;
		_fileListView = new ListView(_context);
		_fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				FileClicked((ListView) parent, v, position, id);
			}
		});
		_fileListViewAdapter = new FilenameListViewAdapter(c);
		_fileListView.setAdapter(_fileListViewAdapter);
		reinit(initialPath, l);
	}

	public void reinit(File initialPath, FileSelectedListener l) {
		_listener = l;
		updateListView(initialPath);
	}

	private VectorBasedListAdapter _fileListViewAdapter;

	private void updateListView(File path) {
		Vector<FilenameListElement> theList = new Vector<FilenameListElement>();

		// On error the list keeps the entries of the last directory read successfully, as
		// _currentPath does.
		String error = readFiles(path, theList);
		if (error == null) {
			_fileListViewAdapter.removeAllElements();
			// copy the list to our internal list
			for (Enumeration<FilenameListElement> e = theList.elements(); e.hasMoreElements();) {
				FilenameListElement ele = (FilenameListElement) e.nextElement();
				_fileListViewAdapter.addElement(ele);
			}
		} else {
			if (_listener != null)
				_listener.fileDialogError(error);
		}
		// notifyDataSetChanged runs in both branches, so the view refreshes even when an error
		// left the old entries in place.
		theList.removeAllElements();
		_fileListViewAdapter.notifyDataSetChanged();
	}

	private File _currentPath = null;

	FilenameFilter _showAllFiles = new FilenameFilter() {
		public boolean accept(File basedir, String strFile) {
			return true;
		}
	};

	/**
	 * Returns null on success or the exception's text on failure. File.list returns null for a
	 * non-directory or an I/O error, which throws in the loop and is reported as text. Entries
	 * keep the order File.list returns.
	 */
	private String readFiles(File path, Vector<FilenameListElement> theList) {
		try {
			// if this path has a parent, add the up directory
			boolean hasParent = (null != path.getParentFile());
			if (hasParent) {
				theList.addElement(new FilenameListElement(UP_DIRECTORY_NAME, true, true));
			}
			String[] contents = path.list(_showAllFiles);
			for (int i = 0; i < contents.length; i++) {
				File pathAndName = new File(path, contents[i]);
				boolean isDirectory = pathAndName.isDirectory();
				FilenameListElement ele = new FilenameListElement(contents[i], isDirectory, false);
				theList.addElement(ele);
			}
			_currentPath = path; // path is read now
			return null;
		} catch (Exception e) {
			return e.toString();
		}
	}

	public View getView() {
		return _fileListView;
	}

	class FilenameListViewAdapter extends VectorBasedListAdapter {

		public FilenameListViewAdapter(Context context) {
			super(context);
		}

		/**
		 * Reuses convertView when one is given. Directories get a trailing "/" and an icon, with a
		 * separate icon for ".."; a null item shows an empty row.
		 */
		protected View getTextView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if (convertView == null) {
				tv = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			} else {
				tv = (TextView) convertView;
			}
			Object o = getItem(position);
			String name = "";
			if (o != null) {
				FilenameListElement ele = (FilenameListElement) o;
				boolean isUpDir = ele.isUpdirectory();
				name = ele.getName();
				if (ele.isDirectory()) {
					name += "/";
					if (isUpDir) {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dir_up, 0);
					} else {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dir_icon, 0);
					}
				} else {
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fil_icon, 0);
				}
			}
			tv.setText(name);
			return tv;
		}
 
	}

	/**
	 * Names resolve against _currentPath. The parent check means a ".." entry at a root does
	 * nothing, and only plain files reach the listener.
	 */
	public void FileClicked(ListView l, View v, int position, long id) {
		FilenameListElement ele = (FilenameListElement) _fileListViewAdapter.getItem(position);
		String filename = ele.getName();
		if (ele.isUpdirectory()) {
			File parent = _currentPath.getParentFile();
			if (parent != null) {
				updateListView(parent);
			}
		} else if (ele.isDirectory()) {
			File file = new File(_currentPath, filename);
			updateListView(file);
		} else {
			if (_listener != null) {
				File file = new File(_currentPath, filename);
				_listener.selectedFile(file);
			}
		}
	}

	/**
	 * Stores the directory and up-directory booleans as bits in one short.
	 */
	class FilenameListElement implements VectorBasedListAdapter.ListElement {
		private short _flag;
		private String _name;

		public FilenameListElement(String name, boolean isDirectory, boolean isUpdirectory) {
			_name = name;
			_flag = 0x0;
			if (isDirectory)
				_flag |= DIR_FLAG;
			if (isUpdirectory)
				_flag |= UPDIR_FLAG;
		}

		@Override
		public String getName() {
			return _name;
		}

		public boolean isDirectory() {
			return DIR_FLAG == (_flag & DIR_FLAG);
		}

		public boolean isUpdirectory() {
			return UPDIR_FLAG == (_flag & UPDIR_FLAG);
		}
	}
}
