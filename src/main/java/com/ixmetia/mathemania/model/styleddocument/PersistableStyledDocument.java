/*
 * PersistableStyledDocument snapshots a Swing StyledDocument into plain serializable data: the
 * text, plus lists of character runs and paragraph runs, each holding its offsets and a map from
 * attribute name to the value's string form. The constructor walks the source document run by run,
 * and getDocument rebuilds a DefaultStyledDocument by inserting the text and reapplying each run's
 * attributes. Restoring relies on NAME_TO_METHOD, built once at class load by pairing each public
 * StyleConstants field with a static method named "set" plus the field name. It also relies on
 * PRIMITIVE_TO_CLASS, which boxes primitive parameter types so that a static valueOf(String) can
 * be looked up. main round-trips a sample document and shows both versions for visual comparison.
 */
package com.ixmetia.mathemania.model.styleddocument;

import java.awt.GridLayout;
import java.beans.Expression;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Persistable version of a StyledDocument.
 *
 *
 */
public class PersistableStyledDocument implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Expression must find valueOf on a wrapper class, because a primitive Class such as int has no
   * static methods. For example, setFontSize takes an int, so the restore calls
   * Integer.valueOf("12").
   */
  private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_CLASS =
      new HashMap<Class<?>, Class<?>>();
  static {
    PRIMITIVE_TO_CLASS.put(Integer.TYPE, Integer.class);
    PRIMITIVE_TO_CLASS.put(Float.TYPE, Float.class);
    PRIMITIVE_TO_CLASS.put(Double.TYPE, Double.class);
    PRIMITIVE_TO_CLASS.put(Long.TYPE, Long.class);
    PRIMITIVE_TO_CLASS.put(Boolean.TYPE, Boolean.class);
    PRIMITIVE_TO_CLASS.put(Character.TYPE, Character.class);
    PRIMITIVE_TO_CLASS.put(Short.TYPE, Short.class);
    PRIMITIVE_TO_CLASS.put(Byte.TYPE, Byte.class);
    PRIMITIVE_TO_CLASS.put(Void.TYPE, Void.class);
  }

  /**
   * Keyed by the attribute constant's toString form, which is the same key convertElementToElement
   * stores. If reflection fails during the build, the exception is only printed, and the map keeps
   * whatever entries were added before the failure.
   */
  private static final Map<String, Method> NAME_TO_METHOD = new HashMap<String, Method>();
  static {
    try {
      makeAttributeNameToMethodMap();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  private static void makeAttributeNameToMethodMap() throws IllegalArgumentException,
      IllegalAccessException {
    // The fields are read with field.get(StyleConstants.class). This works because these public
    // fields are static, so the argument is ignored. Integer constants such as ALIGN_RIGHT have no
    // matching set method, so they are left out.
    Field[] fields = StyleConstants.class.getFields();
    Method[] methods = StyleConstants.class.getMethods();

    for (Field field : fields) {
      Object constantName = field.get(StyleConstants.class);

      Method foundMethod = null;
      for (Method method : methods) {
        // The match is by name alone and the first hit wins. The parameter types are only read
        // later, in convertElementToAttributeSet.
        if (method.getName().equals("set" + field.getName())) {
          foundMethod = method;
          break;
        }
      }

      if (foundMethod != null) {
        NAME_TO_METHOD.put(constantName.toString(), foundMethod);
      }
    }
  }

  /**
   * Single stylized element.
   *
   *
   */
  public static class Element implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * start and end come from getStartOffset and getEndOffset, so end is exclusive and the run
     * length is end - start.
     */
    int start = 0;
    int end = 0;
    Map<String, String> attribs = new HashMap<String, String>();

    public Element() {
      super();
    }

    public int getStart() {
      return start;
    }

    public void setStart(int start) {
      this.start = start;
    }

    public int getEnd() {
      return end;
    }

    public void setEnd(int end) {
      this.end = end;
    }

    public Map<String, String> getAttribs() {
      return attribs;
    }

    public void setAttribs(Map<String, String> attribs) {
      this.attribs = attribs;
    }

  }

  public PersistableStyledDocument() {
  }

  public PersistableStyledDocument(StyledDocument document) {

    try {
      text = document.getText(0, document.getLength());
    } catch (BadLocationException e) {
      throw new RuntimeException("Couldn't get document text", e);
    }

    // i advances by each run's length, so the next lookup lands on the first offset of the next
    // run and each run is recorded once. For example, with runs [0,5) and [5,20), i goes 0, 5, 20.
    int i = 0;
    while (i < document.getLength()) {
      javax.swing.text.Element elem = document.getCharacterElement(i);
      characterElements.add(convertElementToElement(elem));

      i += (elem.getEndOffset() - elem.getStartOffset());
    }

    // Paragraphs are walked the same way. Their runs are kept in a separate list because
    // getDocument applies them with setParagraphAttributes rather than setCharacterAttributes.
    i = 0;
    while (i < document.getLength()) {
      javax.swing.text.Element paragraphElem = document.getParagraphElement(i);
      paragraphElements.add(convertElementToElement(paragraphElem));

      i += (paragraphElem.getEndOffset() - paragraphElem.getStartOffset());
    }
  }

  /**
   * Converts from a Swing Element to a local Element.
   *
   * @param swingElement
   *          all fields ignored other then start, end and the attributes.
   * @return
   */
  private Element convertElementToElement(javax.swing.text.Element swingElement) {
    Element element = new Element();
    element.setStart(swingElement.getStartOffset());
    element.setEnd(swingElement.getEndOffset());

    for (Enumeration<?> names = swingElement.getAttributes().getAttributeNames(); names
        .hasMoreElements();) {
      // The keys are the attribute names' toString forms. Only names that match a NAME_TO_METHOD
      // key survive a restore.
      Object name = names.nextElement();
      // Values are stored only as their toString form; getDocument can restore them only through a
      // static valueOf(String) on the setter's value type, and skips the others.
      String attribString = swingElement.getAttributes().getAttribute(name).toString();
      element.getAttribs().put(name.toString(), attribString);
    }

    return element;
  }

  public StyledDocument getDocument() {

    // The text goes in with no attributes. Each run is then applied with replace set to false, so
    // its attributes merge into what is already there instead of clearing it.
    DefaultStyledDocument document = new DefaultStyledDocument();
    try {
      document.insertString(0, getText(), null);
    } catch (BadLocationException e1) {
      throw new RuntimeException("Couldn't insert document text", e1);
    }

    try {
      for (Element element : characterElements) {
        AttributeSet attributeSet = convertElementToAttributeSet(element);
        document.setCharacterAttributes(element.getStart(), element.getEnd() - element.getStart(),
            attributeSet, false);
      }
      for (Element element : paragraphElements) {
        AttributeSet attributeSet = convertElementToAttributeSet(element);
        document.setParagraphAttributes(element.getStart(), element.getEnd() - element.getStart(),
            attributeSet, false);
      }
    } catch (Exception e) {
      // Any other reflective failure aborts the whole restore, not only the one attribute. For
      // example, a stored string that valueOf cannot parse, or a setter that throws, ends up here.
      throw new RuntimeException("Couldn't interpret attributes", e);
    }

    return document;
  }

  private AttributeSet convertElementToAttributeSet(Element element) throws Exception {
    SimpleAttributeSet attribs = new SimpleAttributeSet();
    for (Map.Entry<String, String> attr : element.getAttribs().entrySet()) {

      String nameString = attr.getKey();
      String attribString = attr.getValue();

      Method method = NAME_TO_METHOD.get(nameString);

      if (method != null) {// Attributes without a matching StyleConstants setter are skipped

        // Setters have the form set(MutableAttributeSet, value), so index 1 is the value's type.
        Class<?>[] types = method.getParameterTypes();
        Class<?> type = null;
        if (types[1].isPrimitive()) {
          type = PRIMITIVE_TO_CLASS.get(types[1]);
        } else {
          type = types[1];
        }

        // A value type with no static valueOf(String), such as Color or TabSet, cannot be rebuilt
        // from its string form. The attribute is skipped, so the rest of the document is restored.
        Object value;
        try {
          // This calls the static valueOf on the value type. For example, Bold uses
          // Boolean.valueOf("true").
          value = new Expression(type, "valueOf", new Object[] { attribString }).getValue();
        } catch (NoSuchMethodException e) {
          continue;
        }
        // The Class passed as the receiver is ignored because the setter is static. The setter
        // writes the parsed value into attribs.
        method.invoke(StyleConstants.class, attribs, value);
      }
    }

    return attribs;
  }

  /**
   * The default is an empty string, so a default-constructed instance restores to an empty
   * document.
   */
  private String text = "";

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * The setters for both run lists store the given list itself as the backing list.
   */
  private List<Element> characterElements = new ArrayList<Element>();

  private List<Element> paragraphElements = new ArrayList<Element>();

  public List<Element> getCharacterElements() {
    return characterElements;
  }

  public void setCharacterElements(List<Element> characterElements) {
    this.characterElements = characterElements;
  }

  public List<Element> getParagraphElements() {
    return paragraphElements;
  }

  public void setParagraphElements(List<Element> paragraphElements) {
    this.paragraphElements = paragraphElements;
  }

  /**
   * Both lines are inserted at offset 0, so the Garamond line ends up above the Verdana line.
   * Underline then spans offsets 15 to 95 across both lines, bold is turned off for offsets 5 to
   * 15, and the first paragraph is right-aligned.
   */
  public static void main(String[] args) {
    DefaultStyledDocument testDocument = new DefaultStyledDocument();

    MutableAttributeSet attr = new SimpleAttributeSet();

    StyleConstants.setFontFamily(attr, "Verdana");
    StyleConstants.setFontSize(attr, 12);
    StyleConstants.setBold(attr, true);
    StyleConstants.setItalic(attr, true);

    try {
      testDocument.insertString(0, "Name:__________________________________Date:_______", attr);
    } catch (BadLocationException e) {
    }

    attr = new SimpleAttributeSet();

    StyleConstants.setFontFamily(attr, "Garamond");
    StyleConstants.setFontSize(attr, 12);
    StyleConstants.setBold(attr, true);

    try {
      testDocument.insertString(0, "Name:__________________________________Date:_______\n", attr);
    } catch (BadLocationException e) {
    }

    attr = new SimpleAttributeSet();
    StyleConstants.setUnderline(attr, true);
    testDocument.setCharacterAttributes(15, 80, attr, false);

    attr = new SimpleAttributeSet();
    StyleConstants.setBold(attr, false);
    testDocument.setCharacterAttributes(5, 10, attr, false);

    attr = new SimpleAttributeSet();
    StyleConstants.setBold(attr, false);
    testDocument.setCharacterAttributes(5, 10, attr, false);

    attr = new SimpleAttributeSet();
    StyleConstants.setAlignment(attr, StyleConstants.ALIGN_RIGHT);
    testDocument.setParagraphAttributes(0, 1, attr, false);

    // The upper pane shows the source document and the lower pane shows the round-tripped copy, so
    // any attribute dropped by the restore shows up as a visible difference.
    final StyledDocument secondDocument =
        new PersistableStyledDocument(testDocument).getDocument();

    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {

        JFrame frame = new JFrame("Compare Visually");
        frame.getContentPane().setLayout(new GridLayout(2, 1));
        frame.getContentPane().add(new JTextPane(testDocument));
        frame.getContentPane().add(new JTextPane(secondDocument));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);

      }
    });

  }
}
