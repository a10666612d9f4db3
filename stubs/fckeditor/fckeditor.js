/*
 * Stand-in for FCKeditor 2's fckeditor.js, which no registry here serves: only the members
 * that fckeditorTA.script calls. ReplaceTextarea hides the text area and puts in its place a
 * plain editable area of the given size, headed by the toolbar set's name, whose text is
 * copied back into the text area as it is typed, so that the form submits it.
 */
function FCKeditor(instanceName)
{
    this.InstanceName = instanceName;
    this.Width = "100%";
    this.Height = "200";
    this.ToolbarSet = "Default";
}

FCKeditor.prototype.ReplaceTextarea = function()
{
    var size = function(value) { return /^\d+$/.test(value) ? value + "px" : value; };
    var textArea = document.getElementById(this.InstanceName) || document.getElementsByName(this.InstanceName)[0];
    var editor = document.createElement("div");
    var toolbar = document.createElement("div");
    var area = document.createElement("textarea");
    editor.id = this.InstanceName + "___Frame";
    editor.style.width = size(this.Width);
    toolbar.appendChild(document.createTextNode(this.ToolbarSet));
    area.value = textArea.value;
    area.style.width = "100%";
    area.style.height = size(this.Height);
    area.oninput = function() { textArea.value = area.value; };
    editor.appendChild(toolbar);
    editor.appendChild(area);
    textArea.style.display = "none";
    textArea.parentNode.insertBefore(editor, textArea);
};
