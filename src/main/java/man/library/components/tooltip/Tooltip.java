/*
 * Wraps its body in an element (a span unless another tag is given) and, when enabled, adds
 * mouse-over and mouse-out handlers calling man_tooltip_gettip and man_tooltip_reset. The script
 * tooltip.script is loaded once in finishLoad and runs after each render with this component as
 * the "tooltip" symbol, so it can read getMyElementId. During a rewind only the body is processed.
 */
package man.library.components.tooltip;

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

public abstract class Tooltip extends AbstractComponent {

    private IScript _script;
    /**
     * Counter kept across renders of this instance; it wraps so that generated ids stay in a
     * bounded range.
     */
    private int _suffix;
    private String _myElementId;

    private static final int MAX = 200;

    public abstract String getElement();

    public abstract String getTooltipContent();
    
    public abstract boolean getDisabled();
    
    public abstract int getTimeout();

    public abstract boolean getStaticFlag();
    
    public abstract IScriptSource getScriptSource();

    @Override
    protected void finishLoad() {
        super.finishLoad();
        IScriptSource source = getScriptSource();
        Resource location = getSpecification().getSpecificationLocation()
                .getRelativeResource("tooltip.script");
        _script = source.getScript(location);
    }

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        String tagName = "span";
        
        String element = getElement();
        
        boolean isRender = !cycle.isRewinding();
        
        
        if (isRender) {
            
            if ( element != null ) {
                tagName = element;
            }
            writer.begin(tagName);
            if ( ! getDisabled() ) {
                
                // Example: component id "tip" with suffix 3 gives "tip$3", which is placed
                // unquoted inside the handler call.
                _myElementId = getId() + "$" + getSuffix();
                
                writer.attribute("onmouseover", "man_tooltip_gettip(" + _myElementId + ")");
                writer.attribute("onmouseout", "man_tooltip_reset()");
                
            }
            renderInformalParameters(writer, cycle);
        }

        // The body is processed in both the render and the rewind pass.
        renderBody(writer, cycle);

        if (isRender) {
            writer.end();
            PageRenderSupport pageRenderSupport = TapestryUtils.getPageRenderSupport(cycle, this);
            Map symbols = new HashMap();
            symbols.put( "tooltip", this );
            // Runs after _myElementId is set, so the script sees this render's id; when disabled
            // it sees the previous value.
            _script.execute(cycle, pageRenderSupport, symbols);
        }
    }
    
    /**
     * The counter resets to 0 only once it exceeds MAX, then increments: 200 becomes 201, and the
     * next call gives 1.
     */
    private synchronized int getSuffix() {
        if (_suffix > MAX) {
            _suffix = 0;
        }
        _suffix++ ;
        return _suffix ;
    }
    
    public String getMyElementId() {
        return _myElementId;
    }
}
