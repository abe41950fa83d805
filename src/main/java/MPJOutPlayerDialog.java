/*
 * A modal dialog that exports the current puzzle as a standalone player jar. The path button sets
 * targetFile, and the OK button writes the jar only once a target is chosen. The jar gets a
 * manifest with MPJField as its entry point and the classes listed in CLASS_COPY, copied from
 * MPJApp.jar in the working directory. It also gets an info.txt built from the dialog fields, the
 * puzzle images re-encoded with ImageIO, and three sound effects. getInfoFromPlayer works the
 * other way: it reads info.txt back from the running jar and loads its lines into the info fields.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class MPJOutPlayerDialog extends JDialog
implements ActionListener{
  /**
   * Written in place of any empty value, a disabled option or an absent background;
   * getInfoFromPlayer compares lines against it when reading back.
   */
  static final String NO_STR = "no";
  static final String CREDIT_FILE = "info.txt";
  /**
   * Entries copied byte for byte from MPJApp.jar into the output jar; the manifest's Main-Class
   * MPJField must be among them for the output to start.
   */
  static final String[] CLASS_COPY = 
     {"MPJApp.class", "MPJField.class", "MPJData.class", "MPJPiece.class", 
      "MPJNewJigsawDialog.class", "MPJOutPlayerDialog.class", 
      "MPJHintDialog.class", "MPJHintPanel.class", 
      "MPJInfoDialog.class", "MPJInfoPanel.class"};

  MPJApp frame;
  JFileChooser chooser;

  //output jar path
  JTextField fieldPath = new JTextField(15);
  JButton buttonPath = new JButton("実行ファイル");

  //infomation
  JTextField fieldTitle  = new JTextField(18);
  MPJInfoPanel infoPanel = new MPJInfoPanel(true);

  //optional
  //hint
  JRadioButton radioHintOn  = new JRadioButton("on", true);
  JRadioButton radioHintOff = new JRadioButton("off");

  //answer
  JRadioButton radioAnswerOn  = new JRadioButton("on", true);
  JRadioButton radioAnswerOff = new JRadioButton("off");

  //output
  JButton buttonOk     = new JButton("出力");
  JButton buttonCancel = new JButton("取消");
  
  //Player data save
  File targetFile;
  /**
   * Filled only by getInfoFromPlayer, each from a fixed line of info.txt in the order
   * getInfoString writes them.
   */
  String infoFileBase;
  String infoFilePattern;
  String infoFileBack;
  Color infoBackColor;
  String infoSEBang;
  String infoSETouch;
  String infoSEFinish;
  boolean infoOptHint;
  boolean infoOptAnswer;
  String infoFile;
  String infoTitle;

  /**
   * Lays the dialog out modal to frm: the path row and options at the top, title and info panel in
   * the middle, and the buttons at the bottom.
   */
  public MPJOutPlayerDialog(MPJApp frm){
    super(frm,"実行ファイルに出力",true);
    frame = frm;

    chooser = new JFileChooser(".");

    fieldPath.setEditable(false);
    JPanel panelExe = new JPanel();
    panelExe.add(fieldPath);
    panelExe.add(buttonPath);

    ButtonGroup radioGroupHint = new ButtonGroup();
    radioGroupHint.add(radioHintOn);
    radioGroupHint.add(radioHintOff);    
    ButtonGroup radioGroupAnswer = new ButtonGroup();
    radioGroupAnswer.add(radioAnswerOn);
    radioGroupAnswer.add(radioAnswerOff);

    JPanel hintPanel = new JPanel();
    hintPanel.add(new Label("ヒント表示："));
    hintPanel.add(radioHintOn);
    hintPanel.add(radioHintOff);
    JPanel answerPanel = new JPanel();
    answerPanel.add(new Label("解答表示："));
    answerPanel.add(radioAnswerOn);
    answerPanel.add(radioAnswerOff);
    JPanel optionPanel = new JPanel();
    optionPanel.setLayout(new GridLayout(2, 1));
    optionPanel.setBorder(BorderFactory.createTitledBorder
       (BorderFactory.createEtchedBorder(), "オプション"));
    optionPanel.add(hintPanel);
    optionPanel.add(answerPanel);

    JPanel functionPanel = new JPanel();
    functionPanel.setLayout(new BorderLayout());
    functionPanel.add(panelExe, BorderLayout.NORTH);
    functionPanel.add(optionPanel, BorderLayout.CENTER);

    JPanel panelTitle = new JPanel();
    panelTitle.add(new JLabel("タイトル："));
    panelTitle.add(fieldTitle);

    JPanel panelInfo = new JPanel();
    panelInfo.setBorder(BorderFactory.createTitledBorder
      (BorderFactory.createEtchedBorder(), "説明"));
    panelInfo.setLayout(new BorderLayout());
    panelInfo.add(panelTitle, BorderLayout.NORTH);
    panelInfo.add(infoPanel, BorderLayout.CENTER);

    JPanel panelButton = new JPanel();
    panelButton.add(buttonOk);
    panelButton.add(buttonCancel);

    Container cp = getContentPane();
    cp.add(functionPanel, BorderLayout.NORTH);
    cp.add(panelInfo, BorderLayout.CENTER);
    cp.add(panelButton, BorderLayout.SOUTH);

    pack();
    setLocationRelativeTo(null);
    buttonPath.addActionListener(this);
    buttonOk.addActionListener(this);
    buttonCancel.addActionListener(this);
    
    // Starting with no target makes checkDataConform reject OK until a path has been picked.
    targetFile = null;
  }
  public void actionPerformed(ActionEvent e){
    Object object = e.getSource();
    if(object == buttonPath){
      getTargetJar();
    }else if(object == buttonOk){
      // The dialog hides before writing, so the outcome shows in a separate info or error dialog;
      // if the check fails, the dialog stays open for correction.
      if(checkDataConform()){
        setVisible(false);
        outputPlayer();
      }
    }else if(object == buttonCancel){
      setVisible(false);
    }
  }

  private void getTargetJar(){
    chooser.setSelectedFile(targetFile);
    chooser.setDialogTitle("実行ファイル(*.jar)出力先選択");
    int ret=chooser.showDialog(this,"選択");
    if(ret==JFileChooser.APPROVE_OPTION){
      targetFile = chooser.getSelectedFile();
      targetFile = MPJApp.addExtension(targetFile,"jar");
      fieldPath.setText(targetFile.getPath());
    }
  }
  /**
   * Builds info.txt one value per line, and getInfoFromPlayer reads it by position: base, pattern,
   * background, colour, three sound names, hint, answer, jar name, title, author, then the
   * comment.
   */
  private String getInfoString(){
    StringBuffer out = new StringBuffer();
    addStr(out, frame.dataStore.files[MPJData.I_BASE].getName());
    addStr(out, frame.dataStore.files[MPJData.I_PATTERN].getName());
    // Whether a background exists is decided by the image slot, not the file slot.
    if(frame.dataStore.images[MPJData.I_BACK] != null){
      addStr(out, frame.dataStore.files[MPJData.I_BACK].getName());
    }else{
      addStr(out, NO_STR);
    }
    addStr(out, MPJData.getStringFromColor(frame.dataStore.backColor));
    // getSEName makes the same .wav check as copySE, so each recorded name matches the entry that
    // copySE writes.
    addStr(out, getSEName("bang"));
    addStr(out, getSEName("touch"));
    addStr(out, getSEName("finish"));
    
    if(radioHintOn.isSelected()){
      addStr(out, "yes");
    }else{
      addStr(out, NO_STR);
    }
    if(radioAnswerOn.isSelected()){
      addStr(out, "yes");
    }else{
      addStr(out, NO_STR);
    }

    // Keeps the jar name up to its first period, so "puzzle.jar" gives "puzzle"; the reader uses
    // this as the title when the title line is "no".
    String tmpStr = targetFile.getName();
    out.append(tmpStr.substring(0,tmpStr.indexOf("."))).append(
      System.getProperty("line.separator"));
    addStr(out, fieldTitle.getText());
    addStr(out, infoPanel.getAuther());
    // A comment containing line breaks spans several lines, which is why the reader collects every
    // line from index 12 onward.
    addStr(out, infoPanel.getComment());

    return out.toString();
  }

  private String getSEName(String seType){
    File file = new File(System.getProperty("user.dir") + 
      System.getProperty("file.separator")+ "se" + 
      System.getProperty("file.separator") + seType + ".wav");
    if(file.exists()){
      return seType + ".wav";
    }
    return seType + ".au";
  }

  /**
   * An empty value becomes "no", so a blank author is written as "no" and no line is ever empty.
   */
  private static void addStr(StringBuffer strBuf, String adStr){
    String br = System.getProperty("line.separator");
    if(adStr.length()==0){
      strBuf.append(NO_STR).append(br);
    }else{
      strBuf.append(adStr).append(br);
    }
  }

 //データチェック
  private boolean checkDataConform(){
    if(targetFile == null){
      frame.showErrorDialog("出力先を指定してください。");
      return false;
    }
    return true;
  }

  /**
   * Writes the entries in this order: classes, info.txt, base and pattern images, the background
   * if present, then the bang, touch and finish sounds.
   */
  private void outputPlayer(){
    try{
      //MANIFEST生成
      Manifest manifest = new Manifest();
      Attributes attributes = manifest.getMainAttributes();
      attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attributes.put(Attributes.Name.MAIN_CLASS, "MPJField");

      // Closed on every path, so a failed output leaves no open file behind.
      try(JarOutputStream jos = new JarOutputStream(
        new BufferedOutputStream(
        new FileOutputStream(targetFile)), manifest)){
        //class 出力
        copyPlayer(jos, CLASS_COPY);
        //説明ファイル 出力
        makeTextFile(getInfoString(), jos, CREDIT_FILE);
        //ベース画像
        File[]  tmpFiles = frame.dataStore.files;
        Image[] tmpImages = frame.dataStore.images;
        copyImage(tmpImages[MPJData.I_BASE], jos, tmpFiles[MPJData.I_BASE].getName());//イメージ
        copyImage(tmpImages[MPJData.I_PATTERN], jos, tmpFiles[MPJData.I_PATTERN].getName());//パターン
        if(tmpImages[MPJData.I_BACK]!=null){
          copyImage(tmpImages[MPJData.I_BACK], jos, tmpFiles[MPJData.I_BACK].getName());//背景
        }
        //効果音
        copySE(jos, "bang");
        copySE(jos, "touch");
        copySE(jos, "finish");
      }
      // Reached only after the try-with-resources has closed the jar without an exception, so a
      // write or close failure goes to the error dialog instead.
      frame.showInfoDialog("出力しました","完了");
    }catch (IOException ioe){
      frame.showErrorDialog("出力中にエラー\n" + ioe.toString());
    }
  }

  private static void copyPlayer(JarOutputStream jos, String[] targetClass) 
  throws IOException{
    // Closing the jar also closes the entry stream that an error leaves open.
    try(JarFile jarSelf = new JarFile(System.getProperty("user.dir") + 
      System.getProperty("file.separator") + "MPJApp.jar")){
      // Each listed class is opened as an entry of MPJApp.jar and copied byte by byte into a new
      // entry of the same name.
      for(int c=0;c<targetClass.length;c++){
        JarEntry playerEntryFrom = new JarEntry(targetClass[c]);
        BufferedInputStream bis = new BufferedInputStream(
          jarSelf.getInputStream(playerEntryFrom));

        JarEntry playerEntryTo = new JarEntry(targetClass[c]);
        jos.putNextEntry(playerEntryTo);

        int b;
        while((b = bis.read()) != -1){
          jos.write(b);
        }
        jos.closeEntry();
        bis.close();
      }
    }
  }

  private static void makeTextFile(String info, 
    JarOutputStream jos, String targetName) throws IOException {
    JarEntry settingEntry = new JarEntry(targetName);
    jos.putNextEntry(settingEntry);
    // getBytes uses the platform default charset, and readTextFromPlayer decodes with the default
    // charset too, so the text round-trips when both run under the same default.
    jos.write(info.getBytes());
    jos.closeEntry();
  }

  private void copyImage(Image img, 
    JarOutputStream jos, String targetName) throws IOException {
    //拡張子の確認
    int period = targetName.lastIndexOf(".");
    String imageType;
    if(period != -1 && period < targetName.length()-1){
      imageType = targetName.substring(period+1);
    }else{
      imageType = "jpg";
    }
    //BufferImageへ
    BufferedImage bufImage;
    // GIF is drawn into an ARGB buffer so that transparency survives; every other type gets an
    // opaque RGB buffer.
    if( imageType.equals("gif") ){
      bufImage = 
        new BufferedImage(img.getWidth(this),img.getHeight(this),
                          BufferedImage.TYPE_INT_ARGB);
    }else{
      bufImage = 
        new BufferedImage(img.getWidth(this),img.getHeight(this),
                          BufferedImage.TYPE_INT_RGB);
    }
    Graphics g = bufImage.getGraphics();
    g.drawImage(img,0,0,this); 
    //バイトストリームへ
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageIO.write(bufImage, imageType, baos);
    baos.flush();
    byte[] imageInByte = baos.toByteArray();//バイト配列に
    baos.close();
    InputStream is = new ByteArrayInputStream(imageInByte);
    BufferedInputStream bis = new BufferedInputStream(is);
    //ファイル出力
    JarEntry outEntry = new JarEntry(targetName);
    jos.putNextEntry(outEntry);
    int b;
    while((b = bis.read()) != -1){
      jos.write(b);
    }
    jos.closeEntry();
    bis.close();
  }

  /**
   * Lookup order is se/<type>.wav in the working directory, then se/<type>.au, then the bundled
   * <type>.au inside MPJApp.jar.
   */
  private void copySE(JarOutputStream jos, String seType) throws IOException{
    File file = new File(System.getProperty("user.dir") + 
      System.getProperty("file.separator")+ "se" + 
      System.getProperty("file.separator") + seType + ".wav");
    if(file.exists()){
      copyOutSE(file, jos);
    }else{
      file = new File(System.getProperty("user.dir") + 
        System.getProperty("file.separator")+ "se" + 
        System.getProperty("file.separator") + seType + ".au");
      if(file.exists()){
        copyOutSE(file, jos);
      }else{
        copyInSE(seType + ".au", jos);
      }
    }
  }

  private void copyOutSE(File targetSEFile, JarOutputStream jos)
  throws IOException{
    try(BufferedInputStream bis = new BufferedInputStream(
                                new FileInputStream(targetSEFile))){
      JarEntry outEntry = new JarEntry(targetSEFile.getName());
      jos.putNextEntry(outEntry);
      int b;
      while((b = bis.read()) != -1){
        jos.write(b);
      }
      jos.closeEntry();
    }
  }

  private void copyInSE(String targetSEName, JarOutputStream jos) 
  throws IOException{
    // Closing the jar also closes the entry stream that an error leaves open.
    try(JarFile jarSelf = new JarFile(System.getProperty("user.dir") + 
      System.getProperty("file.separator") + "MPJApp.jar")){
      JarEntry playerEntryFrom = new JarEntry(targetSEName);
      BufferedInputStream bis = new BufferedInputStream(
        jarSelf.getInputStream(playerEntryFrom));
      JarEntry playerEntryTo = new JarEntry(targetSEName);
      jos.putNextEntry(playerEntryTo);

      int b;
      while((b = bis.read()) != -1){
        jos.write(b);
      }
      jos.closeEntry();
      bis.close();
    }
  }
  
  /**
   * Fills the info fields from info.txt and passes the author and comment to infoDlg. It returns
   * false after showing an error if the file is missing or too short.
   */
  public boolean getInfoFromPlayer(MPJInfoDialog infoDlg){
    String[] infoStr = readTextFromPlayer(CREDIT_FILE);
    if(infoStr == null){
      frame.showErrorDialog("Playerの情報ファイルが存在しません");
      return false;
    }
    // Thirteen lines means the twelve fixed lines plus at least one comment line; getInfoString
    // always writes that comment line, even if it is only "no".
    if(infoStr.length<13){
      frame.showErrorDialog("Playerの情報ファイルが間違っています");
      return false;
    }
    infoFileBase = infoStr[0];
    infoFilePattern = infoStr[1];
    infoFileBack = infoStr[2];
    infoBackColor = MPJData.getColorFromString(infoStr[3]);
    infoSEBang = infoStr[4];
    infoSETouch = infoStr[5];
    infoSEFinish = infoStr[6];
    // Any value other than "no" turns the option on, not only "yes".
    if(infoStr[7].equals(NO_STR)){
      infoOptHint = false;
    }else{
      infoOptHint = true;
    }
    if(infoStr[8].equals(NO_STR)){
      infoOptAnswer = false;
    }else{
      infoOptAnswer = true;
    }
    infoFile = infoStr[9];
    // A title line of "no" falls back to the jar name, so a title of "no" and an empty title both
    // show as, for example, "puzzle".
    if(infoStr[10].equals(NO_STR)){
      infoTitle = infoStr[9];
    }else{
      infoTitle = infoStr[10];
    }
    StringBuffer com = new StringBuffer();
    for(int c=12;c<infoStr.length;c++){
      com.append(infoStr[c]).append("\n");
    }
    infoDlg.setInfoData(infoStr[11], 
      com.substring(0,com.length()-1));

    return true;
  }

  private String[] readTextFromPlayer(String target){
    try{
      // The name resolves relative to this class's package, so info.txt is looked up beside the
      // class inside the running jar.
      InputStream is = getClass().getResourceAsStream(target);
      if(is == null){
        return null;
      }
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      ArrayList<String> array = new ArrayList<String>();
      String str;
      while((str = br.readLine()) != null){
        array.add(str);
      }
      br.close();
      String[] ret = new String[array.size()];
      for(int i=0;i<ret.length;i++){
        ret[i] = array.get(i);
      }
      return ret;
    }catch(IOException e){
      frame.showErrorDialog("Player内テキストファイルの読み込みでエラー\n" + e.toString());
    }
    return null;
  }
}
