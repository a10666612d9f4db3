package man.library.components.dynamicSelectionList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import man.library.exceptions.InconsistentDataException;

import org.apache.hivemind.Resource;
import org.apache.tapestry.IBinding;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IScript;
import org.apache.tapestry.PageRenderSupport;
import org.apache.tapestry.TapestryUtils;
import org.apache.tapestry.engine.IScriptSource;
import org.apache.tapestry.form.AbstractFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.PropertySelection;

/**
 * Renders a child selection list whose options depend on the value chosen
 * in a parent PropertySelection.
 *
 * The options of every child list are embedded in the page as JavaScript
 * arrays, built from the parent's model and the models in the child list.
 *
 * The id of this component (plus an optional index suffix) becomes the
 * name attribute of the rendered child select element.
 */
public abstract class DynamicSelectionList extends AbstractFormComponent
{
    /**
     * Set by setUpIds on every render and rewind, because with an index the ids differ per
     * repetition.
     */
    private String _parentId;
    private String _childId;
    private String _combinedId;
    private IScript _script;

    public abstract PropertySelection getParent();

    public abstract List getChildList();

    public abstract void setValue(Object value);

    public abstract Object getValue();

    public abstract List getDefaultItems();

    public abstract int getIndex();

    public abstract IScriptSource getScriptSource();

    @Override
    protected void finishLoad()
    {
        // The script file is resolved next to the component specification and loaded once per
        // component instance.
        super.finishLoad();

        // 1. Get the JS Script relative to the component spec

        IScriptSource source = getScriptSource();
        Resource location = getSpecification().getSpecificationLocation().getRelativeResource(
                "DynamicSelectionList.script");
        _script = source.getScript(location);

    }

    /**
     * Renders the child select element and the script holding the child lists.
     * Throws an InconsistentDataException when the parent model, the child list
     * and the default items do not have matching sizes.
     */
    protected void renderFormComponent(IMarkupWriter writer, IRequestCycle cycle)
    {

        setUpIds();


        // 1. Check to see that the parent/children lists have the same size
        int parentSize = getParentModel().getOptionCount();
        int sizeOfChildList = getChildList().size();
        if(parentSize != sizeOfChildList)
        {
           // The n-th child model belongs to the n-th parent option, so both must have the same
           // count or the generated arrays would not line up.
           throw new InconsistentDataException("Size of parent does not match the number of child list: Parent size ="+parentSize+", no of child list="+sizeOfChildList);
        }

        // Default items are optional; with null this check is skipped and every default index
        // becomes 0.
        if((getDefaultItems() != null) && ( parentSize != getDefaultItems().size()))
        {
           throw new InconsistentDataException("The number of child list does not match the number of defaults: no of child list ="+sizeOfChildList+", no of defaults ="+getDefaultItems().size() );
        }

        // 2. Render out the child (parent is rendering by some other component)
        writer.begin("select");
        writer.attribute("name", _childId);
        if(isParentDisabled())
            writer.attribute("disabled", true);
        renderInformalParameters(writer, cycle);
        writer.end();

        // 3. Create the JavaScript that sets the values
        PageRenderSupport pageRenderSupport = TapestryUtils.getPageRenderSupport(cycle, this);
        Map<String,Object> symbols = new HashMap<String,Object>();
        // The script reaches this component, and so its ids and getDataScript, through the symbol
        // "dol".
        symbols.put("dol",this);
        _script.execute(cycle, pageRenderSupport, symbols);

    }

    protected void rewindFormComponent(IMarkupWriter writer, IRequestCycle cycle)
    {

        // 1. Rewind -
        setUpIds();
        // The child select was rendered with this name, so rewind must rebuild the same ids first.
        String selected = cycle.getParameter(_childId);

        if(selected == null) return; // means no selection made

        // 2. Get the new chosen value
        int optionIndex = Integer.parseInt(selected);

        //3. Get the new child list and value
        IPropertySelectionModel childModel = getChildModel(getIndexOfParent());

        Object value = childModel.getOption(optionIndex);

        // 4. Setting the new chosen value
        setValue(value);

    }

    /**
     * Index 0 means no suffix; index n > 0 gives "_" + (n-1). With index 3, child "city" and
     * parent "country" give "city_2" and "country_2", combined "country_2_city_2".
     */
    private void setUpIds()
    {
        // Repeating or statics components
        String suffix = "";
        if(getIndex()>0)
        {
            suffix = "_" + (getIndex()-1);
        }

        // Set up the IDs
        _childId = getId()+ suffix;
        _parentId = getParent().getId()+ suffix;
        _combinedId = _parentId + "_" + _childId;
    }

    private int getIndexOfParent()
    {
        // Read through the parent's value binding; the first option equal to it wins, and -1 means
        // no match.
        Object parentValue = getParent().getBinding("value").getObject();
        int indOfParent = -1;
        IPropertySelectionModel parentModel = getParentModel();
        for(int i = 0; i < parentModel.getOptionCount();i++)
        {
            if(isEqual(parentValue, parentModel.getOption(i)))
            {
                indOfParent = i;
                break;
            }
        }

        return indOfParent;
    }
    public int getIndexOfChild(Object child, int indexOfParent)
    {
        int indOfChild = -1;

        // A null value selects no option and yields -1.
        if(child == null) return indOfChild;

        IPropertySelectionModel childModel = getChildModel(indexOfParent);

        for(int i = 0; i < childModel.getOptionCount();i++)
        {
            if(isEqual( child, childModel.getOption(i)))
            {
                indOfChild = i;
                break;
            }
        }

        return indOfChild;

    }

    public int getIndexOfChild()
    {
        return getIndexOfChild(getValue(), getIndexOfParent());
    }


    /**
     * Builds one array of child labels per parent option, named childId + i + "Array" (for example
     * "city0Array"), then the combined list of those arrays and the default index per list. Uses
     * _childId and _combinedId, so setUpIds must have run.
     */
    public String getDataScript()
    {
        StringBuffer sb = new StringBuffer();

        StringBuffer line = new StringBuffer();
        StringBuffer childArrayNames = new StringBuffer();

        IPropertySelectionModel parentModel = getParentModel();

        int sizeOfParentList = parentModel.getOptionCount();

        for(int i = 0; i < sizeOfParentList;i++)
        {
            line.delete(0,line.length() );
            String arrayName = _childId+i+"Array";
            line.append("var "+ arrayName + " = new Array(");

            childArrayNames.append(arrayName);
            if(i < sizeOfParentList -1 )    childArrayNames.append(",");

            // Labels only are embedded; rewind maps the submitted index back to the option through
            // the same child model.
            IPropertySelectionModel childModel = getChildModel(i);
            int childSize = childModel.getOptionCount();
            for(int j = 0; j < childSize;j++)
            {
                if(j < childSize-1)
                    line.append(quote(childModel.getLabel(j))+",\n");
                else
                    line.append(quote(childModel.getLabel(j)));
            }
            line.append(");\n");
            sb.append(line+"\n");

        }
        sb.append("var  "+_combinedId+"_childLists  = new Array("+childArrayNames+");\n");
        sb.append("var  "+_combinedId+"_childListsDefault  = new Array("+ getDefaultIndexes()+");\n");
        return sb.toString();
    }
    private IPropertySelectionModel getParentModel()
    {
        IBinding bind = getParent().getBinding("model");

        return (IPropertySelectionModel) bind.getObject();
    }

    private IPropertySelectionModel getChildModel(int parentIndex)
    {
        return (IPropertySelectionModel) getChildList().get(parentIndex);
    }

    public boolean isParentDisabled()
    {
        IBinding bind = getParent().getBinding("disabled");
        boolean disabled = false;

        if(bind != null)
        {
            // Absent binding means enabled; a bound value must be a Boolean.
            disabled =  ((Boolean)bind.getObject()).booleanValue();
        }

        return disabled;

    }
    public String getParentId()
    {
        return _parentId;
    }
    public String getChildId()
    {
        return _childId;
    }
    public String getCombinedId()
    {
        return _combinedId;
    }

    // Wraps the text in a JavaScript string literal, escaping characters that would end it or the script block
    private String quote(String text)
    {
        // A null text becomes the literal "null". Escaping "</" keeps a label such as "</script>"
        // from closing the script block.
        String escaped = String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("</", "<\\/");
        return '"'+escaped+'"';
    }


    /**
     * Null-safe equality; two nulls are equal.
     */
    private boolean isEqual(Object left, Object right)
    {
        if (left == right)
            return true;

        if (left == null || right == null)
            return false;

        return left.equals(right);
    }

    /**
     * One comma-separated index per child list, for example "0,2,0". A default missing from its
     * child list falls back to 0.
     */
    private String getDefaultIndexes ()
    {
        int sizeOfChildList = getChildList().size();
        int index  = 0;
        StringBuffer sb = new StringBuffer();
        boolean givenDefaultItems = true;
        if(getDefaultItems() == null) givenDefaultItems = false;
        for(int i = 0; i< sizeOfChildList;i++)
        {
            if(givenDefaultItems)
            {
                index = getIndexOfChild(getDefaultItems().get(i),i);
                // Fall back to the first option when the default is not in the child list
                if(index < 0) index = 0;
            }
            else
                index = 0;

            sb.append(index);
            if(i <(sizeOfChildList-1))
                sb.append(",");
        }

        return sb.toString();
    }

}
