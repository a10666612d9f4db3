/*
 * Loads an editor script template once when the component specification finishes loading, then on
 * each normal render hands it the text area id, width, height and toolbar set so the page gains
 * the code that builds the editor.
 */
package man.library.components.fckeditorTA;

import java.util.HashMap;
import java.util.Map;

import org.apache.hivemind.Resource;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IScript;
import org.apache.tapestry.PageRenderSupport;
import org.apache.tapestry.TapestryUtils;
import org.apache.tapestry.engine.IScriptSource;

/**
 * Renders the script that creates an FCKeditor instance for a <b>text area</b>.
 */
public abstract class FCKeditorTA extends AbstractComponent
{

    /**
     * Set once in finishLoad and reused by every render, so finishLoad must run before
     * renderComponent.
     */
    private IScript _script;

    public abstract String getHeight();
    public abstract String getWidth();
    public abstract String getTextAreaId();
    public abstract String getToolbarSet();
    public abstract IScriptSource getScriptSource();



    @Override
    protected void finishLoad()
    {
        super.finishLoad();

        // 1. Get the JS Script relative to the component spec

        IScriptSource source = getScriptSource();

        // The script file is looked up next to the component specification, so it must ship in the
        // same location.
        Resource location = getSpecification().getSpecificationLocation().getRelativeResource("fckeditorTA.script");

        _script = source.getScript(location);

    }


    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle)
    {

        // If it is not rewinding then render the JS
        boolean isRender = ! cycle.isRewinding();

        // During a form rewind nothing is written, so the editor script is added only on real
        // renders.
        if(isRender)
        {
            PageRenderSupport pageRenderSupport = TapestryUtils.getPageRenderSupport(cycle, this);

            Map symbols = new HashMap();
            symbols.put("textAreaId",getTextAreaId());
            symbols.put("width",getWidth());
            symbols.put("height",getHeight());
            symbols.put("toolbarSet",getToolbarSet());

            _script.execute(cycle, pageRenderSupport, symbols);
        }

    }

}
