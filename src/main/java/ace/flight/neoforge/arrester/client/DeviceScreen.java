/*
 * Client screen for editing one arrester device: it copies the menu's config into an ordered map
 * of string drafts, builds one widget per entry, and sends the whole map to the server when
 * confirmed. Hook devices get position, length, flag and side fields plus a release button, while
 * other devices get force, damping and payout fields plus a wire colour. That colour is edited on
 * a second page with a saturation/value square, a hue bar and a hex box. After apply the controls
 * lock until the menu's response serial moves past the value saved at apply time; the screen then
 * closes on acceptance or shows a rejection line. Widgets are rebuilt on every init, while the
 * draft, the page and the waiting state survive it.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.DeviceMenu;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.device.DeviceStatus;
import ace.flight.neoforge.arrester.network.EditDevicePayload;
import ace.flight.neoforge.client.AdaptiveContainerScreen;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DeviceScreen extends AdaptiveContainerScreen<DeviceMenu> {
    /**
     * Prefix for translation keys; every row key, label and status key is appended to it.
     */
    private static final String TEXT = "screen.create_flight_control.arrester.";
    /**
     * Values are kept as strings exactly as they go into EditDevicePayload; LinkedHashMap keeps
     * the constructor's insertion order, which fixes both the on-screen row order and the index
     * renderLabels uses for each label.
     */
    private final Map<String,String> draft = new LinkedHashMap<>();
    /**
     * Row keys in draft order, rebuilt in init, so rows.get(i) names the label drawn beside the
     * i-th editor.
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * Main-page widgets, shown only while colorPage is false.
     */
    private final List<AbstractWidget> editors = new ArrayList<>();
    /**
     * Colour-page widgets (hex box, reset, back), shown only while colorPage is true; stays empty
     * for hooks.
     */
    private final List<AbstractWidget> colorEditors = new ArrayList<>();
    /**
     * Null for hook devices, which is how refreshControls and apply skip colour validation.
     */
    private final WireColorDraft colorDraft;
    /**
     * Picker geometry in panel-relative pixels: the square covers offsets 0 to 111 from COLOR_X
     * and COLOR_Y, and the hue bar at HUE_X spans the same rows.
     */
    private static final int COLOR_X = 16;
    private static final int COLOR_Y = 58;
    private static final int COLOR_SIZE = 112;
    private static final int HUE_X = 140;
    private static final int HUE_WIDTH = 14;
    private boolean colorPage;
    private boolean draggingColor;
    private boolean draggingHue;
    /**
     * Set while code writes into hexBox, so the box's responder ignores that write instead of
     * parsing the text it was just given.
     */
    private boolean updatingHex;
    private EditBox hexBox;
    private Button colorButton;
    /**
     * True from apply until the reply is seen; send and the picker's mouse handlers refuse to act
     * meanwhile.
     */
    private boolean waiting;
    private boolean error;
    /**
     * menu.responseSerial() at the moment of apply; a larger serial later means the answer to this
     * apply has arrived.
     */
    private long responseAtApply;
    private IconButton confirm;

    public DeviceScreen(DeviceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth=352; imageHeight=348; titleLabelX=8; titleLabelY=8;
        DeviceConfig config=menu.config();
        draft.put("name",config.name());
        // Hooks have no wire colour, so no colour draft is made for them.
        colorDraft=menu.hook?null:new WireColorDraft(config.wireColor());
        // The colour page opens first only when the menu asks for it and there is a colour to
        // edit.
        colorPage=menu.colorEditor&&colorDraft!=null;
        if(menu.hook) {
            draft.put("x",Double.toString(config.x())); draft.put("y",Double.toString(config.y())); draft.put("z",Double.toString(config.z()));
            draft.put("length",Double.toString(config.length()));
            draft.put("enabled",Boolean.toString(config.enabled()));
            draft.put("force_at_center",Boolean.toString(config.forceAtCenter()));
            draft.put("hide_base",Boolean.toString(config.hideBase()));
            draft.put("hide",Boolean.toString(config.hide()));
            // Sides are Direction 3D data values 0 to 5, with -1 meaning no side, as faceLabel
            // reads them back.
            draft.put("toggle_side",Integer.toString(menu.directControl().toggleSide()));
            draft.put("release_side",Integer.toString(menu.directControl().releaseSide()));
        } else {
            draft.put("max_force",Double.toString(config.maxForce())); draft.put("gradient",Double.toString(config.gradient()));
            draft.put("damping",Double.toString(config.damping())); draft.put("max_payout",Double.toString(config.maxPayout()));
            draft.put("enabled",Boolean.toString(config.enabled())); draft.put("reaction",Boolean.toString(config.reaction()));
            // The colour is stored as hex so it travels in the same payload as the other values.
            draft.put("wire_color",colorDraft.hex());
        }
    }

    @Override protected void init() {
        // Runs on first open and again on every resize; the lists are cleared so widgets from the
        // previous layout are not kept, and drag flags reset because a drag cannot span a rebuild.
        super.init(); rows.clear(); editors.clear(); colorEditors.clear(); draggingHue=false; draggingColor=false; int row=0;
        for(var entry:draft.entrySet()) {
            // Rows are 22 pixels apart starting 26 below the top, with editors in the right
            // column; the third row sits at topPos+70.
            String key=entry.getKey(); rows.add(key); int x=leftPos+184, y=topPos+26+22*row++;
            if(key.equals("wire_color")) {
                colorButton=Button.builder(Component.literal(colorDraft.hex()),button->setColorPage(true)).bounds(x,y,154,18).build();
                editors.add(addRenderableWidget(colorButton));
            } else if(Set.of("enabled","force_at_center","hide_base","hide","reaction").contains(key)) {
                // Toggles flip the stored string between true and false and relabel the button
                // from the new value.
                Button b=Button.builder(booleanLabel(key),button->{draft.put(key,Boolean.toString(!Boolean.parseBoolean(draft.get(key))));button.setMessage(booleanLabel(key));})
                    .bounds(x,y,154,18).build(); editors.add(addRenderableWidget(b));
            } else if(key.endsWith("_side")) {
                // Sides cycle -1, 0, 1 up to 5 and then wrap, so one click on face 5 turns the
                // side off.
                Button b=Button.builder(faceLabel(key),button->{int face=Integer.parseInt(draft.get(key));draft.put(key,Integer.toString(face==5?-1:face+1));button.setMessage(faceLabel(key));})
                    .bounds(x,y,154,18).build(); editors.add(addRenderableWidget(b));
            } else {
                EditBox box=new EditBox(font,x,y,154,18,Component.translatable(TEXT+key));
                // Text fields hold up to 24 characters (48 for the name) and are not parsed here;
                // whatever is typed goes into the draft as is and is sent on apply.
                box.setMaxLength(key.equals("name")?48:24); box.setValue(entry.getValue()); box.setResponder(value->draft.put(key,value));
                editors.add(addRenderableWidget(box));
            }
        }
        // Confirm must exist before the setWaiting call at the end of init, since refreshControls
        // reads it.
        confirm=addRenderableWidget(new IconButton(leftPos+320,topPos+318,AllIcons.I_CONFIRM).withCallback(this::apply));
        confirm.setToolTip(Component.translatable(TEXT+"apply"));
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),button->onClose()).bounds(leftPos+230,topPos+318,82,20).build());
        // Release bypasses the draft and sends a single release entry, still through send, so it
        // is dropped while a reply is pending.
        if(menu.hook) addRenderableWidget(Button.builder(Component.translatable(TEXT+"release"),button->send(Map.of("release","true"))).bounds(leftPos+12,topPos+318,146,20).build());
        else {
            hexBox=new EditBox(font,leftPos+184,topPos+128,154,18,Component.translatable(TEXT+"wire_color"));
            // At most 7 characters, an optional # plus hex digits; the filter rejects any other
            // text before the responder sees it.
            hexBox.setMaxLength(7); hexBox.setFilter(value->value.matches("#?[0-9a-fA-F]*")); hexBox.setValue(colorDraft.hex());
            // User typing updates the colour model and stores the raw text, not the normalized
            // hex, in the draft; refreshControls then enables confirm only if that text is valid.
            hexBox.setResponder(value->{ if(updatingHex) return; colorDraft.editHex(value); draft.put("wire_color",value); refreshControls(); });
            colorEditors.add(addRenderableWidget(hexBox));
            colorEditors.add(addRenderableWidget(Button.builder(Component.translatable(TEXT+"color_reset"),button->{colorDraft.reset();updateColorControls();}).bounds(leftPos+184,topPos+158,154,20).build()));
            colorEditors.add(addRenderableWidget(Button.builder(Component.translatable("gui.back"),button->setColorPage(false)).bounds(leftPos+184,topPos+184,154,20).build()));
        }
        // Reapplies page visibility and the waiting lock to the freshly built widgets; it stays
        // last because refreshControls touches confirm and both widget lists.
        setWaiting(waiting);
    }
    private Component booleanLabel(String key){return Component.translatable(TEXT+(Boolean.parseBoolean(draft.get(key))?"on":"off"));}
    /**
     * Negative faces show the off label; 0 to 5 map through Direction.from3DDataValue, so face 1
     * shows the name of up.
     */
    private Component faceLabel(String key){int face=Integer.parseInt(draft.get(key));return Component.translatable(TEXT+"face."+(face<0?"off":Direction.from3DDataValue(face).getName()));}
    /**
     * The payload carries the menu's container id, session and current revision along with the
     * values.
     */
    private void send(Map<String,String> values){if(waiting)return;PacketDistributor.sendToServer(new EditDevicePayload(menu.containerId,menu.session,menu.revision(),values));}
    private void setWaiting(boolean value){waiting=value;draggingHue=false;draggingColor=false;refreshControls();}
    /**
     * Called every tick as well as after state changes; confirm needs no pending reply and, where
     * a colour exists, a valid colour.
     */
    private void refreshControls(){confirm.active=!waiting&&(colorDraft==null||colorDraft.valid());editors.forEach(widget->{widget.visible=!colorPage;widget.active=!waiting&&!colorPage;});
        colorEditors.forEach(widget->{widget.visible=colorPage;widget.active=!waiting&&colorPage;});if(colorButton!=null)colorButton.setMessage(Component.literal(colorDraft.hex()));}
    private void setColorPage(boolean value){colorPage=value;draggingHue=false;draggingColor=false;refreshControls();}
    /**
     * Writes the normalized hex into the draft and hexBox under the updatingHex guard, so the
     * responder does not feed the same text back into editHex.
     */
    private void updateColorControls(){draft.put("wire_color",colorDraft.hex());updatingHex=true;hexBox.setValue(colorDraft.hex());updatingHex=false;refreshControls();}
    /**
     * The serial is read before sending so that any later reply counts; error is cleared so an old
     * rejection does not linger.
     */
    private void apply(){if(waiting||colorDraft!=null&&!colorDraft.valid())return;responseAtApply=menu.responseSerial();send(draft);setWaiting(true);error=false;}
    /**
     * Only a serial greater than the one saved at apply ends the wait; acceptance then closes the
     * screen and refusal sets the error line.
     */
    @Override protected void containerTick(){super.containerTick();refreshControls();if(waiting&&menu.responseSerial()>responseAtApply){setWaiting(false);if(menu.accepted())onClose();else error=true;}}
    /**
     * Draws a border 2 pixels outside the panel, the panel fill, then the inner area from y 22 to
     * 272 that holds the rows or the picker.
     */
    @Override protected void renderBg(GuiGraphics g,float partial,int mx,int my){g.fill(leftPos-2,topPos-2,leftPos+imageWidth+2,topPos+imageHeight+2,0xff3f3025);g.fill(leftPos,topPos,leftPos+imageWidth,topPos+imageHeight,0xffc6b391);g.fill(leftPos+5,topPos+22,leftPos+imageWidth-5,topPos+272,0xff766857);
        if(colorPage)renderColorPicker(g);}
    @Override protected void renderLabels(GuiGraphics g,int mx,int my){g.drawString(font,title,8,8,0x592424,false);
        // Labels use panel-local coordinates; y 31+22*i sits 5 pixels below editor row 26+22*i,
        // with width bounded to 164.
        if(!colorPage)for(int i=0;i<rows.size();i++)drawBoundedLabel(g,Component.translatable(TEXT+rows.get(i)),12,31+22*i,164,0xffffff);
        else{g.drawString(font,Component.translatable(TEXT+"wire_color"),COLOR_X,32,0xffffff,false);g.drawString(font,"HEX",184,112,0xffffff,false);
            drawWrappedLabel(g,Component.translatable(TEXT+(colorDraft.valid()?"color_hint":"color_invalid")),COLOR_X,218,320,3,colorDraft.valid()?0xffffff:0xffaaaa);}
        // Captured takes precedence over recovering; otherwise the device shows ready.
        DeviceStatus status=menu.status(); g.drawString(font,Component.translatable(TEXT+"status",Component.translatable(TEXT+(status.captured()?"captured":status.recovering()?"recovering":"ready"))),12,281,0x403020,false);
        // Locale.ROOT keeps a dot as the decimal separator; a force of 12.345 prints as 12.3.
        g.drawString(font,Component.translatable(TEXT+"forces",String.format(Locale.ROOT,"%.1f",status.force()),String.format(Locale.ROOT,"%.1f",status.payout())),12,295,0x403020,false);
        if(error)g.drawString(font,Component.translatable(TEXT+"rejected"),12,307,0xa02020,false);
    }
    private void renderColorPicker(GuiGraphics graphics) {
        // Paints the square as 28 by 28 cells of 4 pixels at the current hue: saturation rises
        // left to right as x/111 and value falls top to bottom as 1-y/111.
        for(int y=0;y<COLOR_SIZE;y+=4) for(int x=0;x<COLOR_SIZE;x+=4)
            graphics.fill(leftPos+COLOR_X+x,topPos+COLOR_Y+y,leftPos+COLOR_X+x+4,topPos+COLOR_Y+y+4,0xff000000|WireColorDraft.hsvToRgb(colorDraft.hue(),x/(double)(COLOR_SIZE-1),1-y/(double)(COLOR_SIZE-1)));
        // The hue bar maps y/111 to hue at full saturation and value, with hue 0 at the top.
        for(int y=0;y<COLOR_SIZE;y+=4) graphics.fill(leftPos+HUE_X,topPos+COLOR_Y+y,leftPos+HUE_X+HUE_WIDTH,topPos+COLOR_Y+y+4,0xff000000|WireColorDraft.hsvToRgb(y/(double)(COLOR_SIZE-1),1,1));
        // The marker inverts the square's mapping; saturation 0.5 gives round(55.5)=56 pixels from
        // the left edge.
        int x=leftPos+COLOR_X+(int)Math.round(colorDraft.saturation()*(COLOR_SIZE-1)), y=topPos+COLOR_Y+(int)Math.round((1-colorDraft.value())*(COLOR_SIZE-1));
        graphics.renderOutline(x-3,y-3,7,7,0xff000000); graphics.renderOutline(x-2,y-2,5,5,0xffffffff);
        y=topPos+COLOR_Y+(int)Math.round(colorDraft.hue()*(COLOR_SIZE-1)); graphics.renderOutline(leftPos+HUE_X-2,y-2,HUE_WIDTH+4,5,0xffffffff);
        graphics.renderOutline(leftPos+COLOR_X,topPos+COLOR_Y,COLOR_SIZE,COLOR_SIZE,0xff29221b);
        graphics.renderOutline(leftPos+HUE_X,topPos+COLOR_Y,HUE_WIDTH,COLOR_SIZE,0xff29221b);
        // Swatch frame to the right of the picker, with the current colour inset by 4 pixels.
        graphics.fill(leftPos+184,topPos+COLOR_Y,leftPos+338,topPos+100,0xff29221b);
        graphics.fill(leftPos+188,topPos+COLOR_Y+4,leftPos+334,topPos+96,0xff000000|colorDraft.rgb());
    }
    @Override public boolean mouseClicked(double mx,double my,int button){
        // The mouse is converted by adaptiveMouseX/Y and made panel-relative so it compares
        // directly with the picker constants.
        int x=adaptiveMouseX(mx)-leftPos,y=adaptiveMouseY(my)-topPos;
        // Takes only left clicks on the colour page, with no reply pending, inside the picker
        // rows; the drag flag is set before selectColor because the flag decides which part gets
        // updated.
        if(colorPage&&!waiting&&button==0&&y>=COLOR_Y&&y<COLOR_Y+COLOR_SIZE) {
            if(x>=COLOR_X&&x<COLOR_X+COLOR_SIZE){draggingColor=true;selectColor(x,y);return true;}
            if(x>=HUE_X&&x<HUE_X+HUE_WIDTH){draggingHue=true;selectColor(x,y);return true;}
        }
        return super.mouseClicked(mx,my,button);
    }
    private void selectColor(int x,int y){
        // Converts panel pixels back to fractions of 111; dragging outside the square passes
        // values below 0 or above 1, with no clamping here.
        if(draggingColor)colorDraft.selectColor((x-COLOR_X)/(double)(COLOR_SIZE-1),1-(y-COLOR_Y)/(double)(COLOR_SIZE-1));
        // A pointer at COLOR_Y gives hue 0, and one at COLOR_Y+111 gives hue 1.
        if(draggingHue)colorDraft.selectHue((y-COLOR_Y)/(double)(COLOR_SIZE-1));
        updateColorControls();
    }
    @Override public boolean mouseDragged(double mx,double my,int button,double dx,double dy){
        // Keeps updating only after a press inside the square or the hue bar has set a flag.
        if(button==0&&!waiting&&colorPage&&(draggingColor||draggingHue)){selectColor(adaptiveMouseX(mx)-leftPos,adaptiveMouseY(my)-topPos);return true;}
        return super.mouseDragged(mx,my,button,dx,dy);
    }
    @Override public boolean mouseReleased(double mx,double my,int button){
        // Releasing ends either drag and consumes the event even if the cursor has left the
        // picker.
        if(button==0&&(draggingColor||draggingHue)){draggingColor=false;draggingHue=false;return true;}
        return super.mouseReleased(mx,my,button);
    }
}
