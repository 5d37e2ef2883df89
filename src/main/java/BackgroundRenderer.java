/*
 * Draws the game's scrolling background and tile layer. init loads images from the packed files
 * "/b.dat" and "/t.dat" through the GameEngine's open, seek and read calls, and it writes layer
 * widths and speeds back into the engine, so it must run before paint. scrollMode picks the
 * background: 0 gives one tiled image, 1 gives ten parallax strips stacked vertically, and any
 * other value gives none. tileSet 0 adds the tile map. paint reads the engine's scroll state each
 * frame: layerOffsets, cameraY, mapColumn and scrollPixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundRenderer
{
    private GameEngine game;
    private int viewWidth;
    private int viewHeight;
    int tileWidth;
    int tileHeight;
    private Image[] layerImages;
    private int[] layerTops;
    /**
     * A vertical shift used by both modes. With mapRows 15 it is (15*16 - 176)/4 = 16; it turns
     * negative for maps under 11 rows, for example -4 at 10 rows.
     */
    private int scrollOffset;
    private Image[] tileImages;

    public BackgroundRenderer(GameEngine game)
    {
        this.game = game;

        viewWidth = game.viewWidth;
        viewHeight = game.viewHeight;

        tileWidth = 16;
        tileHeight = 16;
    }

    public final void init()
    {
        scrollOffset = (game.mapRows * tileHeight - 176) / 4;

        if (game.scrollMode != -1)
        {
            if (game.scrollMode == 0)
            {
                layerImages = new Image[1];

                // Mode 0 uses a single image, entry 40+backgroundType, tiled down the layer and shifted up
                // by scrollOffset.
                Image image = game.loadImageResource("/b.dat", 40 + game.backgroundType);

                game.layerWidths[0] = image.getWidth();

                // The layer is as wide as the image and starfieldHeight tall, so the outer loop
                // runs once and the inner loop repeats the image downward.
                layerImages[0] = Image.createImage(game.layerWidths[0], game.starfieldHeight);

                Graphics g = layerImages[0].getGraphics();

                for (int i = 0; i < layerImages[0].getWidth(); i += game.layerWidths[0])
                {
                    for (int j = 0; j < layerImages[0].getHeight(); j += image.getHeight())
                    {
                        g.drawImage(image, i, j - scrollOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else if (game.scrollMode == 1)
            {
                layerTops = new int[10];
                layerImages = new Image[10];
                game.openResource("/b.dat", true);
                // Mode 1 reads ten strips starting at entry backgroundType*10, each sized from
                // resourceSizes.
                game.seekResource(game.backgroundType * 10);

                for (int i = 0; i < 10; i++)
                {
                    // Each strip's byte length comes from resourceSizes at its global entry index.
                    byte[] bytes = game.readResource(game.resourceSizes[(game.backgroundType * 10 + i)], true);

                    Image image = Image.createImage(bytes, 0, bytes.length);

                    // For example, with a view 176 wide and an image 64 wide, the strip is 240
                    // wide with copies at 0, 64, 128 and 192, so it can slide left by up to one
                    // image width without a gap.
                    layerImages[i] = Image.createImage(viewWidth + image.getWidth(), image.getHeight());

                    Graphics g = layerImages[i].getGraphics();

                    for (int j = 0; j < layerImages[i].getWidth(); j += image.getWidth())
                    {
                        g.drawImage(image, j, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    game.layerWidths[i] = image.getWidth();

                    // Strips 0 and 9 share layerBaseSpeeds[0]. Strips 1 to 4 each take half the
                    // previous strip's speed and mirror it to strips 8 to 5. With layerSpeeds[0]
                    // at 800, strips 1 and 8 get 400, 2 and 7 get 200, 3 and 6 get 100, and 4 and
                    // 5 get 50.
                    if (i < 5)
                    {
                        if (i > 0)
                        {
                            game.layerBaseSpeeds[i] = (game.layerSpeeds[(i - 1)] / 2);
                            game.layerSpeeds[i] = game.layerBaseSpeeds[i];
                            game.layerBaseSpeeds[(10 - i - 1)] = game.layerBaseSpeeds[i];
                            game.layerSpeeds[(10 - i - 1)] = game.layerBaseSpeeds[i];
                        }
                        else
                        {
                            game.layerBaseSpeeds[9] = game.layerBaseSpeeds[0];
                            game.layerSpeeds[9] = game.layerBaseSpeeds[i];
                        }
                    }

                    if (i > 0)
                    {
                        // Strips stack downward by height; heights 20 and 30 give tops of 0, 20
                        // and 50.
                        layerTops[i] = (layerTops[(i - 1)] + layerImages[(i - 1)].getHeight());
                    }
                    else
                    {
                        layerTops[i] = 0;
                    }
                }

                game.closeResource();
            }
        }

        if (game.tileSet == 0)
        {
            // Holds only the tiles of group collisionSet, indexed from 0 within the group.
            tileImages = new Image[game.tileSizes[game.collisionSet]];
            // Stage map entries are offset by 13.
            game.tileMap = game.loadStageMap(13 + game.tileMapNumber);

            int firstTile = 0;

            // The tile group's first entry is the total of tileSizes for all earlier groups.
            if (game.collisionSet > 0)
            {
                // With tileSizes 12, 8 and 10 and collisionSet 2, firstTile is 20 and entries 20
                // to 29 are read.
                for (int i = 0; i < game.collisionSet; i++)
                {
                    firstTile += game.tileSizes[i];
                }
            }

            game.openResource("/t.dat", true);
            game.seekResource(firstTile);

            for (int i = 0; i < game.tileSizes[game.collisionSet]; i++)
            {
                byte[] bytes = game.readResource(game.resourceSizes[(firstTile + i)], true);

                tileImages[i] = Image.createImage(bytes, 0, bytes.length);
            }

            game.closeResource();
        }
    }

    public final void paint(Graphics gfx)
    {
        if (game.scrollMode != -1)
        {
            if (game.scrollMode == 0)
            {
                // game.layerOffsets is kept in thousandths of a pixel. Vertically the background
                // moves at half the camera speed.
                for (int i = 0; i < viewWidth + game.layerWidths[0]; i += layerImages[0].getWidth())
                {
                    // For example, an offset of -12500 shifts the image 12 pixels left, and
                    // cameraY 40 puts it at y -20. Copies are drawn across viewWidth plus one
                    // image width.
                    gfx.drawImage(layerImages[0], i + game.layerOffsets[0] / 1000, -(game.cameraY / 2), Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (game.scrollMode == 1)
            {
                for (int i = 0; i < layerImages.length; i++)
                {
                    // A strip is skipped once its bottom edge is above the top of the screen;
                    // there is no test against the bottom edge. For example, with top 0, height
                    // 20, scrollOffset 16 and cameraY 10, the sum is -5 + 0 + 20 - 16 = -1, so the
                    // strip is skipped.
                    if (-(game.cameraY / 2) + layerTops[i] + layerImages[i].getHeight() - scrollOffset >= 0)
                    {
                        gfx.drawImage(layerImages[i], game.layerOffsets[i] / 1000, -(game.cameraY / 2) + layerTops[i] - scrollOffset,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        if (game.tileSet == 0)
        {
            int i = 0;
            // Raising 0 to 1 keeps the first drawn column, mapColumn-1, from being -1.
            if (game.mapColumn == 0)
            {
                // The raised value is written back into the engine's mapColumn.
                game.mapColumn += 1;
            }

            // With viewWidth 176 and 16-pixel tiles this covers columns mapColumn-1 to
            // mapColumn+10, twelve in all.
            for (int column = game.mapColumn - 1; column < game.mapColumn + viewWidth / tileWidth; column++)
            {
                for (int j = 0; j < game.mapRows; j++)
                {
                    // The value 0 means an empty cell; other values index tileImages, so map
                    // values must stay below the group's tile count.
                    if (game.tileMap[column][j] > 0)
                    {
                        // i is the column's x measured from the first drawn column, so that column
                        // sits at -scrollPixel.
                        int x = i - game.scrollPixel;
                        int y = tileHeight * j - game.cameraY;

                        // Tiles that do not overlap the view are not drawn.
                        if ((x + tileWidth > 0) && (x < viewWidth) && (y + tileHeight > 0) && (y < viewHeight))
                        {
                            gfx.drawImage(tileImages[game.tileMap[column][j]], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                i += tileWidth;
            }
        }
    }
}
