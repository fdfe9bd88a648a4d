/*
 * Lets the user pick a file or folder on the device's file system, and can preview media files or
 * save a stream into a chosen folder. browse blocks the caller in a polling loop that runs every
 * 10 ms. Meanwhile run(), on a worker thread, and commandAction, on the UI event thread, change
 * shared fields: pendingEntries makes the loop rebuild the list, pendingFile makes it open a media
 * player, and chosenPath ends it. writeStream calls browse(true) to get a target folder and then
 * copies an input stream there in 512-byte chunks.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;

public final class FileBrowser implements Runnable, CommandListener
{
    // UI components
    private List fileList;
    private Display display;

    // Commands
    private Command selectCommand; // for select file
    private Command chooseCommand; // for choose current dir
    private Command loadCommand;   // For show file from browser
    private Command backCommand;   // for play/view media file
    private Command cancelCommand; // For cancel
    private Command reloadCommand; // For reload dir
    private Command newFolderCommand; // for new dir
    private Command propertiesCommand; // for properties
    private Command createCommand; // for catalog create
    
    // Browser data
    private String currentDir; 
    /**
     * Listing produced by loadDirectory and consumed by the browse loop, which sets it back to
     * null; a non-null value means the list must be rebuilt.
     */
    private Enumeration pendingEntries;
    /**
     * Stays null while browsing; an empty string marks a cancel, which browse turns into null; any
     * other value is the path browse returns.
     */
    private String chosenPath;
    /**
     * Name relative to currentDir that the load command hands to the browse loop; the loop opens
     * it in a player and clears it.
     */
    private String pendingFile;
    private Displayable returnDisplayable;
    /**
     * When true, selecting a file previews it instead of returning its path.
     */
    public boolean selectOnly;
    private Player player;
    private boolean iconsLoaded = false;
    
    // Icons 
    private Image fileIcon;
    private Image folderIcon;
    
    // File dialog forms
    private static TextField folderNameField;
    private static Form loadForm;
    private static Form newFolderForm;
    private static Form playerForm;
    private static Form propertiesForm;

    // File management
    private FileConnection fileConnection;
    private DataInputStream inputStream;
    private DataOutputStream outputStream; 


    public FileBrowser(Display display, Displayable returnDisplayable)
    {
        // On a new object this flag is still false from its initializer, so the icons are always
        // loaded here.
        if(!iconsLoaded)
        {
            // Load icons
            try
            {
                // A missing image throws IOException, which is ignored; the null check below then
                // records that icons are unavailable.
                fileIcon = Image.createImage("/f.png");
                folderIcon = Image.createImage("/d.png");
            }
            catch (IOException e)
            {
            }
            
            // Check icons are loaded
            if (fileIcon == null  || folderIcon == null)
            {
                iconsLoaded = false;
            }
            else
            {
                iconsLoaded = true; 
            }
        }
        
        // Set command
        selectCommand = new Command("Выбрать", Command.SCREEN, 1);
        chooseCommand = new Command("Сохранить здесь", Command.SCREEN, 2);
        loadCommand = new Command("Открыть", Command.SCREEN, 2);
        backCommand = new Command("Назад", Command.BACK, 3);
        newFolderCommand = new Command("Создать папку", Command.SCREEN, 3);
        createCommand = new Command("Создать", Command.SCREEN, 3);
        propertiesCommand = new Command("Свойства", Command.SCREEN, 4);
        cancelCommand = new Command("Отмена", Command.CANCEL, 10);
        // Forms opened from the list use this command to go back; its handler re-reads the
        // directory before showing the list.
        reloadCommand = new Command("Назад", Command.CANCEL, 10);

        // Set defaults
        currentDir = "/";
        pendingEntries = null;
        chosenPath = null;
        pendingFile = null;
        this.selectOnly = false;

        // Set display
        this.display = display;
        this.returnDisplayable = returnDisplayable;
    }

    
    /**
     * Does not return until commandAction sets chosenPath, so those commands must arrive on a
     * different thread from the caller. With save set to true, the list gets a save title and the
     * choose-folder command; the method returns null on cancel.
     */
    public final String browse(boolean save)
    {
        if (save)
        {
            fileList = new List("Сохранить файл", List.IMPLICIT);
        }
        else
        {
            fileList = new List("Загрузить файл", List.IMPLICIT);
        }
        (new Thread(this)).start();
        while (chosenPath == null)
        {
            if (pendingEntries != null)
            {
                // Clear file list
                fileList.deleteAll();
                // Add ".." item for get parent dir
                if(currentDir.length() > 1)
                {
                    if(iconsLoaded)
                    {
                        fileList.append("..", folderIcon);
                    }
                    else
                    {
                        fileList.append("..", null);
                    }
                }

                while (pendingEntries.hasMoreElements())
                {
                    String filename = pendingEntries.nextElement().toString();
                    // When saving without icons, entries get no image; otherwise folders, which
                    // end in "/", get the folder icon and files get the file icon.
                    if(!save || iconsLoaded)
                    {
                        if (filename.endsWith("/"))
                        {
                            fileList.append(filename, folderIcon);
                        } 
                        else
                        {
                            fileList.append(filename, fileIcon);
                        }
                    }
                    else
                    {
                        fileList.append(filename, null);
                    }
                }
                
                // Marks the listing as consumed, so the list is rebuilt only after the next
                // loadDirectory call.
                pendingEntries = null;
                // The commands are re-added on every rebuild; in MIDP, adding a command that is
                // already present has no effect.
                fileList.addCommand(selectCommand);
                fileList.setSelectCommand(selectCommand);
                fileList.addCommand(loadCommand);
                fileList.addCommand(newFolderCommand);
                fileList.addCommand(propertiesCommand);
                fileList.addCommand(cancelCommand);
                if (save)
                { 
                    fileList.addCommand(chooseCommand); 
                }
                fileList.setCommandListener(this);
                // Keeps the list from covering the loading form when a preview is already pending.
                if (pendingFile == null)
                { 
                    display.setCurrent(fileList); 
                }
            }
            // The media file is opened here on the browse thread rather than inside commandAction,
            // which only shows a loading form and sets pendingFile.
            if (pendingFile != null)
            {
                // Any earlier player and connection are released before a new one is created.
                loadForm = null;
                releasePlayer();
                player = null;
                try
                {
                    fileConnection = (FileConnection) Connector.open("file://" + currentDir + pendingFile, Connector.READ);
                    inputStream = fileConnection.openDataInputStream();
                    
                    String mime = StringUtil.mimeType(pendingFile);
                    // The MIME type comes from StringUtil based on the file name and is passed to
                    // the player together with the stream.
                    player = Manager.createPlayer(inputStream, mime);
                    player.realize();
                    if (playerForm != null)
                    {
                        playerForm = null;
                    }
                    playerForm = new Form(pendingFile);
                    playerForm.addCommand(backCommand);
                    GUIControl gc = (GUIControl) player.getControl("GUIControl");
                    // A GUIControl indicates visual content, which loops forever and is shown on
                    // the form; other content plays once.
                    if (gc != null)
                    { // for video
                        player.setLoopCount(-1);
                        playerForm.append((Item) gc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
                    } else
                        player.setLoopCount(1);

                    playerForm.setCommandListener(this);

                    player.start();
                    // getDuration reports microseconds. For example, 185000000 becomes 185 s,
                    // which is 3 min 5 s and shows as "03:05"; an unknown duration of -1 divides
                    // to 0 and shows "00:00".
                    long microseconds = player.getDuration();
                    long duration = microseconds / 1000000;

                    long min = duration / 60;
                    long sec = duration - min * 60;
                    
                    // Pads minutes and seconds to two digits.
                    String durationStr = (min > 9 ? "" + min : "0" + min) + ":" + (sec > 9 ? "" + sec : "0" + sec);
                    playerForm.append("" + currentDir + pendingFile + "\n");
                    playerForm.append("" + mime + "\n");
                    playerForm.append("" + durationStr + "\n"); 
                    display.setCurrent(playerForm);
                }
                catch (MediaException e)
                {
                    // The alert returns to the file list when it is dismissed.
                    display.setCurrent(new Alert("Ошибка!", "Не могу открыть '" + pendingFile + "'\n"
                            + e.toString(), null, AlertType.CONFIRMATION), fileList);
                    Log.logger.error("" + pendingFile + "" + e.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    System.out.println(e.toString());
                    display.setCurrent(new Alert("Ошибка!", e.toString(), null, AlertType.CONFIRMATION), fileList);
                }
                // Cleared even after a failure, so the same file is not retried on every loop
                // pass.
                pendingFile = null;
                System.gc();
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ie)
            {
            }
        }
        display.setCurrent(returnDisplayable);
        // The empty-string cancel marker becomes null for the caller.
        if (chosenPath != null && chosenPath.equals(""))
        {
            return null;
        }
        else
            return chosenPath;
    }

    
    /**
     *  Load dir in thread
     */
    public final void run()
    {
        try
        {
            loadDirectory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            display.setCurrent(new Alert("Ошибка!", e.toString(), null, AlertType.CONFIRMATION), fileList);
        }
        System.gc();
    }
    

    /**
     * The branches are separate if statements, not else-ifs: the select branch can switch command
     * to loadCommand so the show-file branch further down runs in the same call.
     */
    public final void commandAction(Command command, Displayable d)
    {
        // Comes from the player form: closes the connection that fed the player, returns to the
        // list and releases the player.
        if (command == backCommand)
        { 
            // From player form
            try 
            { 
                fileConnection.close(); 
            } 
            catch (Exception e)
            { 
                display.setCurrent(new Alert("Ошибка!", e.toString(), null, AlertType.CONFIRMATION), fileList);
            }
            display.setCurrent(fileList);
            fileList.setCommandListener(this);
            releasePlayer();
        }
        
        // Comes from the new-folder, loading and properties forms. loadDirectory only refreshes
        // pendingEntries, and the browse loop rebuilds the list from it.
        if (command == reloadCommand)
        {
            loadForm = null;
            try
            { 
                fileConnection.close(); 
            }
            catch (Exception e)
            { 
                display.setCurrent(new Alert("Ошибка!", e.toString(), null, AlertType.CONFIRMATION), fileList);
            }
            
            try
            {
                loadDirectory(); 
            }
            catch (Exception e)
            {
                display.setCurrent(new Alert("Ошибка!", e.toString(), null, AlertType.CONFIRMATION), fileList);
            }
            display.setCurrent(fileList);
            fileList.setCommandListener(this);
            return;
        }
        
        // Sets the empty-string marker that ends the browse loop with a null result.
        if (command == cancelCommand)
        {
            try
            { 
                fileConnection.close(); 
            }
            catch (Exception e)
            { 
                display.setCurrent(new Alert("Ошибка!", e.toString(), null, AlertType.CONFIRMATION), fileList);
            }
            chosenPath = "";
            fileList = null;
            display.setCurrent(returnDisplayable);
            return;
        }
        
        // Choose current directory
        if (command == chooseCommand)
        { 
            // currentDir always ends with "/", so writeStream can append a file name to it
            // directly.
            chosenPath = currentDir; 
            return; 
        }

        // Add directory
        if (command == newFolderCommand) // newFolder
        {
            // Folders can be created only inside a root, not at the virtual "/" level.
            if (currentDir.length() > 1)
            {
                if (folderNameField != null) 
                { 
                    folderNameField = null; 
                }
                if (newFolderForm != null) 
                { 
                    newFolderForm = null; 
                }
                newFolderForm = new Form("Создать папку");
                // Offers "NewFolder" as the default name and allows at most 128 characters.
                folderNameField = new TextField("Введите имя папки", "NewFolder", 128, TextField.ANY);
                newFolderForm.append(folderNameField);
                newFolderForm.addCommand(createCommand);
                newFolderForm.addCommand(reloadCommand);
                newFolderForm.setCommandListener(this);
                display.setCurrent(newFolderForm);
            }
        } 
        
        if (command == createCommand)
        { // create
            try
            {
                if (fileConnection.isOpen())
                { 
                    fileConnection.close(); 
                }
                fileConnection = (FileConnection) Connector.open("file://" + currentDir + folderNameField.getString());
                fileConnection.mkdir();
                fileConnection.close();
                // Refreshes the listing so the browse loop shows the new folder.
                loadDirectory();
                display.setCurrent(fileList);

            }
            catch (Exception e)
            {
                display.setCurrent(new Alert("Ошибка!", "Не могу создать '" + folderNameField.getString() + "'\n" + e.toString(), null,
                        AlertType.CONFIRMATION), fileList);
            }
        }
        
        // View properties
        if (command == propertiesCommand)
        {
            String name = fileList.getString(fileList.getSelectedIndex());
            if (name != ".." || (name.length() > 1))
            {
                showProperties(name);
            }
        }

        // Open folder or add file
        if (command == selectCommand)
        {
            //read selection
            String selectedItemName = fileList.getString(fileList.getSelectedIndex());
            if (selectedItemName.equals(".."))
            {
                //remove a folder and return to the parent one
                // Cut last / from path and set Dir
                String[] dirs = StringUtil.split(currentDir, "/");
                String newPath = "";
                for (int i = 0; i < dirs.length-2; i++)
                {
                    newPath +=  dirs[i] + "/"; 
                }
                currentDir = newPath;
            }
            else if (selectedItemName.endsWith("/"))
            {
                //it is a FOLDER enter selected folder
                currentDir = currentDir + selectedItemName; 
            }
            else
            {
                //it is a FILE(not end with "/" )
                // if is browser not for select file only
                if (!selectOnly)
                { 
                    // Setting chosenPath ends the browse loop, which then returns this path.
                    chosenPath = currentDir + selectedItemName; 
                }
                else
                {
                    // Show file
                    command = loadCommand;
                } 
            }
            try
            {
                // Skipped when a file is being previewed, so the list keeps its current contents.
                if (command == selectCommand) loadDirectory(); // a file shown keeps the list as it is
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.logger.error("" + e.toString());
            }
        }
        
        // Show file
        if (command == loadCommand)
        {
            String selectedItemName = fileList.getString(fileList.getSelectedIndex());
            //if selected Item is not a folder
            if (selectedItemName.endsWith("/") || selectedItemName.equals(".."))
            {
                return;
            }
            else
            {
                if (loadForm != null) 
                { 
                    loadForm = null;
                }
                loadForm = new Form(selectedItemName);
                releasePlayer();
                System.out.println("Load: " + selectedItemName);
                // Non-interactive gauge, maximum 100 and value 5, shown while the browse loop
                // opens the file.
                loadForm.append(new Gauge("Загружаем " + selectedItemName + " ...", false, 100, 5));
                loadForm.addCommand(reloadCommand);
                loadForm.setCommandListener(this);
                display.setCurrent(loadForm);
                // pendingFile is set last, after the loading form is on screen; the browse loop
                // picks it up on its next pass.
                pendingFile = selectedItemName;
            }
            System.gc();
        }
    }

    
    /**
     *  Получить свойства файла
     */
    private void showProperties(String name)
    {
        // The order of these labels matches the order of the flags set below: readable, writable,
        // hidden.
        String[] attrsString = {"Чтение", "Запись", "Скрытый"};
        try
        {
            fileConnection = (FileConnection)Connector.open("file://" + currentDir + name);

            if (propertiesForm != null) 
            { 
                propertiesForm = null; 
            }
            
            propertiesForm = new Form("Свойства: " + name);
            
            // set flags
            ChoiceGroup attrsCG = new ChoiceGroup("Атрибуты:", Choice.MULTIPLE, attrsString, null);
            
            attrsCG.setSelectedFlags(new boolean[] {
                fileConnection.canRead(),
                fileConnection.canWrite(), 
                fileConnection.isHidden()});
            
            // ad info
            propertiesForm.append(new StringItem("", currentDir + name));
            
            propertiesForm.append(new StringItem("", fileConnection.isDirectory() ? "" : ""));
            
            // For folders, directorySize(true) also counts the contents of subfolders; for files,
            // fileSize gives the file's length.
            propertiesForm.append(new StringItem("", "" + (fileConnection.isDirectory() ? fileConnection.directorySize(true) : fileConnection.fileSize()) + " bytes"));
            
            propertiesForm.append(new StringItem("Модифицирован:", StringUtil.formatDate(fileConnection.lastModified())));
            
            propertiesForm.append(attrsCG);
            
            propertiesForm.addCommand(reloadCommand);
            
            display.setCurrent(propertiesForm);
            propertiesForm.setCommandListener(this);

            // The connection is closed once the values are read; the form keeps the copies it
            // shows.
            fileConnection.close();
        }
        catch (Exception e)
        {
            display.setCurrent(new Alert("Ошибка!", "Нет доступа к файлу '" + currentDir + name
                    + "'\n" + e.toString(), null, AlertType.CONFIRMATION), fileList);
        }
    }

    
    /**
     * Write InputStream of size "size" to Selected file/folder as a file "filename"
     */
    public final void writeStream(InputStream is, int size, String filename) throws IOException
    {
        while (filename.indexOf("/") != -1)
        {
            filename = filename.substring(filename.indexOf("/")+1);
        }
        String dir = browse(true);

        System.out.println("Writing: " + dir + filename);
        if (dir == null)
        {
            throw new IOException("Файл не сохранён");
        }
        // Open connection
        fileConnection = (FileConnection) Connector.open("file://" + dir + filename, Connector.WRITE);
        // Create file
        fileConnection.create();
        // Open output stream
        outputStream = fileConnection.openDataOutputStream();
        DataInputStream input = new DataInputStream(is);
        int readed = 512; // buffer size
        int pos = 0;        // Current position in file
        // Writing...
        while (readed == 512)
        {
            if (readed + pos > size)
            { 
                readed = size - pos; 
            }
            pos += readed;
            byte[] raw = new byte[readed];
            input.readFully(raw);
            outputStream.write(raw);
            outputStream.flush();
        }
        outputStream.close();
        fileConnection.close();
        System.gc();
    }
    

    /**
     * Load files/folders from devicedir
     */
    private void loadDirectory() throws IOException
    {
        Enumeration entries = null;
        System.out.println("Dir: "+currentDir);

        // Check current dir
        if (currentDir.length() < 1)
        { 
            currentDir = "/"; 
        }

        if (currentDir.equals("/"))
        {
            entries = FileSystemRegistry.listRoots();
        }
        else
        {
            fileConnection = (FileConnection) Connector.open("file://" + currentDir, Connector.READ);
            if (fileConnection != null)
            {
                entries = fileConnection.list();
            }
            fileConnection.close();
        }
        pendingEntries = entries;
        System.gc();
    }

    
    /**
     * Closes open connections and releases player resources
     */
    private void releasePlayer()
    {
        try
        {
            fileConnection.close();
            player.stop();
            player.deallocate();
            player.prefetch();
            player.close();
        }
        catch (Exception e)
        {
        }
    }
}
