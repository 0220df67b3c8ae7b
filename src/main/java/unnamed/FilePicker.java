package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A file browser as an IMPLICIT list: it shows the roots, then folders. A chosen file path goes to
 * an ItemForm parent.
 */
public class FilePicker extends List implements CommandListener {
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static final Command selectCommand = new Command("Select", Command.OK, 1);

	/**
	 * Reloaded on every construction; if loading throws, an icon keeps its previous value (null
	 * the first time) and entries appear without it.
	 */
	private static Image folderIcon = null;
	private static Image fileIcon = null;

	private String currentPath;
	private Display display;
	private Displayable parent;
	

	public FilePicker(String title, Displayable parent, Display display) {
		// IMPLICIT, so the select key fires List.SELECT_COMMAND.
		super(title, Choice.IMPLICIT);
		this.parent = parent;
		this.display = display;
		addCommand(cancelCommand);
		addCommand(selectCommand);
		
		try {
			folderIcon = Image.createImage("/folder.png");
			fileIcon = Image.createImage("/file.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setCommandListener(this);
		
		// currentPath is always null here, so a new browser opens on the roots.
		if (currentPath == null){
			showRoots();
		}
		else {
			refresh();
		}
	}
	
	/**
	 * Only a null path refills the list; any other path leaves it empty.
	 */
	private void refresh() {
		deleteAll();

		if (currentPath == null){
			showRoots();
			return;
		}
	}

	public void showRoots()	{
		deleteAll();

		Enumeration roots = FileSystemRegistry.listRoots();
		
		while (roots.hasMoreElements())
		{
			append(roots.nextElement().toString(), folderIcon);
		}
	}
	
	/**
	 * This will count the number of /'s in the string
	 * Puprose of this is to determine if the path is
	 * at a lower level in the folder structure (e.g. file:///)
	 */
	static int countSlashes(String path){
		// null counts as 0, which sends ".." back to the roots.
		if (path == null) return 0;
		int slashCount = 0;
		char[] characterArray = path.toCharArray();
		for (int i = 0; i<characterArray.length; i++){
			char o = characterArray[i];
			if (o == '/'){
				slashCount++;
			}
		}
		return slashCount;
	}
	
	
	public void commandAction(Command command, Displayable disp) {
		
		// An IMPLICIT list fires List.SELECT_COMMAND on the select key; the label check catches
		// selectCommand.
		if (command.getLabel().equals("Select") || command == List.SELECT_COMMAND){
			/*
			 * if the current path is null (we are on the roots
			 * folder) and the select button or the phone button
			 * has been pressed then we need to store the 
			 * selected one for use as the current path
			 */
				
			String selectedString = this.getString(getSelectedIndex());
				
				
			if (selectedString.equals("..")){
				/*
				 * .. has been clicked, we need to go up a
				 * level in the folder structure
				 */
				int slashCount = countSlashes(currentPath);
				
				if (slashCount > 3){
					// Drop the trailing '/' first so lastIndexOf finds the parent's separator.
					currentPath = currentPath.substring(0,  currentPath.length()-1);
					int index = currentPath.lastIndexOf('/');
					currentPath = currentPath.substring(0, index+1);

					if (currentPath != null && currentPath.equals("file:///")){
						currentPath = null;
					}
					showDirectory(currentPath);
				}
				else if (slashCount <= 3){
					currentPath=null;
					showDirectory(currentPath);
				}
			}
			else if (currentPath != null){
				/* 
				 * We are looking through the sub-folders
				 * or this is a real file
				 */
				
				/*
				 *  if the current selected item is a directory
				 *  then we need to add it to the currentPath
				 *  
				 *  if it isn't then it is a file and we can
				 *  also add it to the currentPath
				 *  
				 *  If it is a file, the currentPath will not
				 *  currently be a directory and therefore when
				 *  we do the isDirectory check below on the
				 *  currentPath it will branch into the set
				 *  path code
				 */
				if (isDirectory(currentPath + getString(getSelectedIndex()))){
					// Folder names end in '/', so currentPath stays a folder path.
					currentPath = currentPath + getString(getSelectedIndex());
					
					if (isDirectory(currentPath)){
						deleteAll();
						showDirectory(currentPath);
					}
				}
				/*
				 * else if this is a file, i.e. it isn't a
				 * directory
				 */
				
				else {
					if (currentPath != null && !isDirectory(currentPath + getString(getSelectedIndex()))){
						// currentPath now names a file, not a folder.
						currentPath = currentPath + getString(getSelectedIndex());
					}
					/*
					 * We should only get here if the current
					 * selected item is not a directory, 
					 * isDirectory will return false as it currently is a file
					 * so we want to set this file path to the 
					 * value part of the field
					 */
					if(!isDirectory(currentPath))
					{
						// Only an ItemForm receives the chosen path; any other parent is just
						// shown again, and currentPath keeps the file path.
						if (parent instanceof ItemForm){
							((ItemForm)parent).setValue(currentPath);
						}
						/* 
						 * This is now a real file 
						 * so we can go back to the parent
						 */
						display.setCurrent(parent);
					}
				}
				
				
			}
			else if (currentPath == null){
				/*
				 * We are on the roots folder
				 */
				
				/*
				 * Now we have to set the new root 
				 */
				currentPath = "file:///" + selectedString;
					
				/*
				 * Now that the root has been set, since this
				 * is now technically a folder, simply show the
				 * folder contents
				 */
				if (isDirectory(currentPath)){
					// Reached only when the root name ends in '/', because isDirectory checks
					// nothing but that suffix.
					deleteAll();
					showDirectory(currentPath);
				}
					
			}
		
		}
		else if (command.getLabel().equals("Cancel")){
			
			// Cancel returns without passing any path to the parent.
			display.setCurrent(parent);
		}
	}
	
	

	/**
	 * Shows the contents of a folder in the directory view.
	 */
	private void showDirectory(String path){
		// Only ".." is added before returning. The entries are appended later by the listing
		// thread.
		deleteAll();
		
		
			if (path == null){
				showRoots();
				return;
			}
			
			// ".." is always the first entry; commandAction finds it by its text.
			append("..", folderIcon);
			
			// Listed on its own thread: the open may wait for the user to grant file access.
			new Thread(new Runnable() { public void run() {
			// we need the path to append to later on when we work out
			// if the subfolders or files are really files or folders
			String pathToAppend = path;
			
			FileConnection fileConnection = null;
			Enumeration e = null;
			try {
				// Opened read-only. Any failure leaves only ".." in the list.
				fileConnection = (FileConnection) Connector.open(path,Connector.READ);
				// A path that is not a folder leaves only "..".
				if (fileConnection.isDirectory()){
					e =  fileConnection.list();
					while (e.hasMoreElements()){
						String subfolderFile = e.nextElement().toString();
						// FileConnection.list() gives folder names with a trailing '/', so each
						// entry is classed by its name without opening it.
						if (isDirectory(pathToAppend + subfolderFile)){
							append(subfolderFile, folderIcon);
						}
						else {
							append(subfolderFile, fileIcon);
						}
						
					}
					
				}
			} catch (Exception fnfe) {
				// ignore
			} finally {
				try {
					// Closed in finally so the connection is released even when listing fails.
					if (fileConnection!=null) fileConnection.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
			}}).start();
			
	}
	
	/**
	 * Check a string, to see if it's a directory.
	 * NOTE: This uses the fact that previously, when directories were
	 * created in showDirectory, that they were created with a
	 * trailing /. If a directory name string does not have this
	 * trailing slash and is expected to be a directory then it will
	 * not have been recognised as a directory.
	 */
	public boolean isDirectory(String text){
		if (text.endsWith("/")){
			return true;
		}
		else return false;
		
	}
	
	public void deleteAll(){
		// Deletes from the end so the remaining indexes never shift.
		for (int i = size()-1; i>=0; i--){
			delete(i);
		}
	}
	
	
}
