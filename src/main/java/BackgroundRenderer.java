import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the parallax background layers and, in special mode 0, the tile map.
 */
public final class BackgroundRenderer
{
    private GameEngine screen;
    private int screenWidth;
    private int screenHeight;
    int tileWidth;
    int tileHeight;
    private Image[] layerImages;
    private int[] layerOffsets;
    private int scrollOffset;
    private Image[] tileImages;

    public BackgroundRenderer(GameEngine s)
    {
        screen = s;

        screenWidth = s.viewWidth;
        screenHeight = s.viewHeight;

        tileWidth = 16;
        tileHeight = 16;
    }

    public final void init()
    {
        // Vertical shift applied to the background. For example, 15 rows of 16 px gives
        // (240-176)/4 = 16.
        scrollOffset = (screen.mapRows * tileHeight - 176) / 4;

        if (screen.scrollMode != -1)
        {
            if (screen.scrollMode == 0)
            {
                layerImages = new Image[1];

                // Mode 0 uses a single image, entry 40+backgroundType, tiled down the layer and shifted up
                // by scrollOffset.
                Image image = screen.loadImageResource("/b.dat", 40 + screen.backgroundType);

                screen.layerWidths[0] = image.getWidth();

                layerImages[0] = Image.createImage(screen.layerWidths[0], screen.starfieldHeight);

                Graphics g = layerImages[0].getGraphics();

                for (int i = 0; i < layerImages[0].getWidth(); i += screen.layerWidths[0])
                {
                    for (int j = 0; j < layerImages[0].getHeight(); j += image.getHeight())
                    {
                        g.drawImage(image, i, j - scrollOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else if (screen.scrollMode == 1)
            {
                layerOffsets = new int[10];
                layerImages = new Image[10];
                screen.openResource("/b.dat", true);
                // Mode 1 reads ten strips starting at entry backgroundType*10, each sized from
                // resourceSizes.
                screen.seekResource(screen.backgroundType * 10);

                for (int i = 0; i < 10; i++)
                {
                    byte[] bytes = screen.readResource(screen.resourceSizes[(screen.backgroundType * 10 + i)], true);

                    Image image = Image.createImage(bytes, 0, bytes.length);

                    // Each strip is one image wider than the play width, so shifting it by up to
                    // one image width still covers the screen.
                    layerImages[i] = Image.createImage(screenWidth + image.getWidth(), image.getHeight());

                    Graphics g = layerImages[i].getGraphics();

                    for (int j = 0; j < layerImages[i].getWidth(); j += image.getWidth())
                    {
                        g.drawImage(image, j, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    screen.layerWidths[i] = image.getWidth();

                    // Strips 1-4 each get half the previous strip's speed, mirrored onto strips
                    // 8-5. For example, 800 gives 400, 200, 100, 50. Strip 9 copies strip 0.
                    if (i < 5)
                    {
                        if (i > 0)
                        {
                            screen.layerBaseSpeeds[i] = (screen.layerSpeeds[(i - 1)] / 2);
                            screen.layerSpeeds[i] = screen.layerBaseSpeeds[i];
                            screen.layerBaseSpeeds[(10 - i - 1)] = screen.layerBaseSpeeds[i];
                            screen.layerSpeeds[(10 - i - 1)] = screen.layerBaseSpeeds[i];
                        }
                        else
                        {
                            screen.layerBaseSpeeds[9] = screen.layerBaseSpeeds[0];
                            screen.layerSpeeds[9] = screen.layerBaseSpeeds[i];
                        }
                    }

                    if (i > 0)
                    {
                        // Strips stack vertically; each offset is the sum of the heights above it.
                        layerOffsets[i] = (layerOffsets[(i - 1)] + layerImages[(i - 1)].getHeight());
                    }
                    else
                    {
                        layerOffsets[i] = 0;
                    }
                }

                screen.closeResource();
            }
        }

        if (screen.tileSet == 0)
        {
            tileImages = new Image[screen.tileSizes[screen.collisionSet]];
            screen.tileMap = screen.loadStageMap(13 + screen.stageExtra);

            int firstTile = 0;

            // The tile group's first entry is the total of tileSizes for all earlier groups.
            if (screen.collisionSet > 0)
            {
                for (int i = 0; i < screen.collisionSet; i++)
                {
                    firstTile += screen.tileSizes[i];
                }
            }

            screen.openResource("/t.dat", true);
            screen.seekResource(firstTile);

            for (int i = 0; i < screen.tileSizes[screen.collisionSet]; i++)
            {
                byte[] bytes = screen.readResource(screen.resourceSizes[(firstTile + i)], true);

                tileImages[i] = Image.createImage(bytes, 0, bytes.length);
            }

            screen.closeResource();
        }
    }

    public final void paint(Graphics gfx)
    {
        if (screen.scrollMode != -1)
        {
            if (screen.scrollMode == 0)
            {
                // layerOffsets is kept in thousandths of a pixel. Vertically the background moves at
                // half the camera speed.
                for (int i = 0; i < screenWidth + screen.layerWidths[0]; i += layerImages[0].getWidth())
                {
                    gfx.drawImage(layerImages[0], i + screen.layerOffsets[0] / 1000, -(screen.cameraY / 2), Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (screen.scrollMode == 1)
            {
                for (int i = 0; i < layerImages.length; i++)
                {
                    // Skips strips whose bottom edge is above the top of the screen.
                    if (-(screen.cameraY / 2) + layerOffsets[i] + layerImages[i].getHeight() - scrollOffset >= 0)
                    {
                        gfx.drawImage(layerImages[i], screen.layerOffsets[i] / 1000, -(screen.cameraY / 2) + layerOffsets[i] - scrollOffset,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        if (screen.tileSet == 0)
        {
            int i = 0;
            // Raising 0 to 1 keeps the first drawn column, mapColumn-1, from being -1.
            if (screen.mapColumn == 0)
            {
                screen.mapColumn += 1;
            }

            for (int column = screen.mapColumn - 1; column < screen.mapColumn + screenWidth / tileWidth; column++)
            {
                for (int j = 0; j < screen.mapRows; j++)
                {
                    // Tile value 0 is empty; other values index tileImages.
                    if (screen.tileMap[column][j] > 0)
                    {
                        int x = i - screen.scrollPixel;
                        int y = tileHeight * j - screen.cameraY;

                        // Draws only tiles that overlap the play area.
                        if ((x + tileWidth > 0) && (x < screenWidth) && (y + tileHeight > 0) && (y < screenHeight))
                        {
                            gfx.drawImage(tileImages[screen.tileMap[column][j]], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                i += tileWidth;
            }
        }
    }
}
