/*
 * Decodes a JPEG 2000 file, or a region of it, into an RGB BufferedImage through the Kakadu JNI
 * bindings. The decoder holds a file path and a decode-parameter object. decodeAsBufferedImage
 * first parses an optional region string from the parameters, then opens the file either as a
 * JP2-family source or as a raw codestream, depending on its suffix. It maps the region through
 * the reference expansion and through either a requested result dimension or a level reduction
 * factor, then pulls decoded strips from the region decompressor into the image. Parameters must
 * be set before decoding, and a result-dimension decode writes its chosen target and level back
 * into them. Every native object is released in the method's finally block.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.util.CoreUtilities;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import kdu_jni.Jp2_family_src;
import kdu_jni.Jp2_locator;
import kdu_jni.Jp2_source;
import kdu_jni.KduException;
import kdu_jni.Kdu_channel_mapping;
import kdu_jni.Kdu_codestream;
import kdu_jni.Kdu_compressed_source;
import kdu_jni.Kdu_coords;
import kdu_jni.Kdu_dims;
import kdu_jni.Kdu_global;
import kdu_jni.Kdu_region_decompressor;
import kdu_jni.Kdu_simple_file_source;

public class JPEG2KImageDecoderKDU
    implements IJPEG2KImageDecoder
{
    /**
     * Path used for the existence check, for the JP2-versus-raw suffix choice and for opening the
     * native sources.
     */
    private String sourceFile;
    /**
     * Read and written by decodeAsBufferedImage without a null check, so it must be supplied
     * through the constructor or the setter before any decode; a null here surfaces as a
     * JPEG2KException from the region-parsing step.
     */
    private IJPEG2KDecodeParam currentParam = null;

    public JPEG2KImageDecoderKDU(String sourceFile)
    {
        this.sourceFile = sourceFile;
    }

    /**
     * Chains to the path-only constructor so both constructors set sourceFile the same way.
     */
    public JPEG2KImageDecoderKDU(String sourceFile,
                                 IJPEG2KDecodeParam currentParam)
    {
        this(sourceFile);
        this.currentParam = currentParam;
    }

    /**
     * After a result-dimension decode, the returned object carries the target size and level
     * reduction that the decode chose, because decodeAsBufferedImage writes them into it.
     */
    @Override
    public IJPEG2KDecodeParam getJPEG2KDecodeParam()
    {
        return this.currentParam;

    }// end of getJPEG2KDecodeParam method


    /**
     * The decoder mutates whatever object is set here during a result-dimension decode, so sharing
     * one instance between decoders shares those updates.
     */
    @Override
    public void setJPEG2KDecodeParam(IJPEG2KDecodeParam currentParam)
    {
        this.currentParam = currentParam;

    }// end of setJPEG2KDecodeParam method


    @Override
    public Raster decodeAsRaster() throws IOException, JPEG2KException
    {
        // Decodes the full BufferedImage and returns its backing raster, so it has the same cost
        // and failure cases as decodeAsBufferedImage.
        return decodeAsBufferedImage().getRaster();
    }// end of decodeAsRaster method


    @Override
    public BufferedImage decodeAsBufferedImage() throws IOException,
            JPEG2KException
    {
        // Define and create the basic compressed data source object
        Kdu_compressed_source input = null;
        Kdu_codestream codestream = null;
        Kdu_channel_mapping mapping = null;
        // Set up the remaining codestream resources
        Kdu_coords ref_expansion; // Reference expansion factors

        // Retrieve integer(int) region params.
        boolean use_absolute_int_region = false;
        int top = 0;
        int left = 192;
        int height = 153;
        int width = 192;

        // Retrieve float(percentage) region params.
        boolean use_absolute_float_region = false;
        float top_float = 0.0f;
        float left_float = 0.0f;
        float height_float = 1.0f;
        float width_float = 1.0f;

        boolean precise = false;
        int max_components = 0;

        // Open the JP2 file and have it parsed
        Kdu_simple_file_source src = null;
        Jp2_family_src fsrc = null;
        Jp2_source inputJp2 = null;
        Kdu_region_decompressor decompressor = null;
        // True only between a successful Start and the matching Finish, so the finally block knows
        // whether the decompressor still needs finishing.
        boolean processStarted = false;
        try
        {
            // Region strings have the form "{top,left},{height,width}"
            if (currentParam.getRegionbyFloat() != null)
            {
                String regionbyFloat = currentParam.getRegionbyFloat();
                int firstComma = regionbyFloat.indexOf(',');
                top_float = Float.parseFloat(regionbyFloat.substring(1,
                        firstComma));
                regionbyFloat = regionbyFloat.substring(firstComma + 1);
                int firstCloseBrace = regionbyFloat.indexOf('}');
                left_float = Float.parseFloat(regionbyFloat.substring(0,
                        firstCloseBrace));
                int firstOpenBrace = regionbyFloat.indexOf('{');
                regionbyFloat = regionbyFloat.substring(firstOpenBrace + 1);
                firstComma = regionbyFloat.indexOf(',');
                height_float = Float.parseFloat(regionbyFloat.substring(0,
                        firstComma));
                regionbyFloat = regionbyFloat.substring(firstComma + 1);
                firstCloseBrace = regionbyFloat.indexOf('}');
                width_float = Float.parseFloat(regionbyFloat.substring(0,
                        firstCloseBrace));

                use_absolute_float_region = true;
                CoreUtilities.logInfo("topFloat="+top_float);
                CoreUtilities.logInfo("leftFloat="+left_float);
                CoreUtilities.logInfo("heightFloat="+height_float);
                CoreUtilities.logInfo("widthFloat="+width_float);

            }
            else if (currentParam.getRegion() != null)
            {
                String region = currentParam.getRegion();
                int firstComma = region.indexOf(',');
                top_float = Float.parseFloat(region.substring(1, firstComma));
                top = Integer.parseInt(region.substring(1, firstComma));
                region = region.substring(firstComma + 1);
                int firstCloseBrace = region.indexOf('}');
                left_float = Float.parseFloat(region.substring(0,
                        firstCloseBrace));
                left = Integer.parseInt(region.substring(0, firstCloseBrace));
                int firstOpenBrace = region.indexOf('{');
                region = region.substring(firstOpenBrace + 1);
                firstComma = region.indexOf(',');
                height_float = Float.parseFloat(region.substring(0, firstComma));
                height = Integer.parseInt(region.substring(0, firstComma));
                region = region.substring(firstComma + 1);
                firstCloseBrace = region.indexOf('}');
                width_float = Float.parseFloat(region.substring(0,
                        firstCloseBrace));
                width = Integer.parseInt(region.substring(0, firstCloseBrace));
                use_absolute_int_region = true;
                CoreUtilities.logInfo("top="+top);
                CoreUtilities.logInfo("left="+left);
                CoreUtilities.logInfo("height="+height);
                CoreUtilities.logInfo("width="+width);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new JPEG2KException(e);
        }
        // end of try...catch
        try
        {
            File pathFile=new File(this.sourceFile);
            // A missing file is rejected before Kakadu opens it; the FileNotFoundException is
            // caught by the generic handler below and rethrown as a JPEG2KException.
            if (!pathFile.exists())
            {
                throw new FileNotFoundException("Unable to locate "+sourceFile);
            }

            // Open the image file and start parsing the code stream
            src = new Kdu_simple_file_source();
            // All three source objects are created up front so the finally block can close
            // whichever was opened; inputJp2 is also queried below even when the raw-codestream
            // branch is taken.
            fsrc = new Jp2_family_src();
            inputJp2 = new Jp2_source();

            // Files ending in JP2 or JPX have their box structure parsed and their header read;
            // any other name is read as a bare codestream.
            if (check_jp2_compatible_suffix(sourceFile))
            {
                Jp2_locator loc = new Jp2_locator();
                fsrc.Open(sourceFile, false);
                inputJp2.Open(fsrc, loc);
                inputJp2.Read_header();
                input = inputJp2;
            }
            else
            {
                src.Open(sourceFile, false);
                input = src;
            }

            // Create codestream objects
            codestream = new Kdu_codestream();
            codestream.Create(input);

            // Determine number of components and resolution
            mapping = new Kdu_channel_mapping();
            // The channel mapping comes from the JP2 header when the JP2 source was opened, and
            // from the codestream's own components otherwise.
            if (inputJp2.Exists())
            {
                CoreUtilities.logInfo("InputSource exists: TRUE");
                mapping.Configure(inputJp2, false);
            }
            else
            {
                CoreUtilities.logInfo("InputSource exists: FALSE");
                mapping.Configure(codestream);
            }

            CoreUtilities.logInfo("$$$$>>>Memory Before>>>>>"+
                                  "free = "+Runtime.getRuntime().freeMemory()+
                                  " | total = "+Runtime.getRuntime().totalMemory());

            int layerIdx = 0;
            // The source component behind channel 0 serves as the reference: its sub-sampling sets
            // the expansion factors, and its dimensions define the full image frame.
            int colorComponent = mapping.Get_source_component(layerIdx);
            ref_expansion = determine_reference_expansion(colorComponent,
                    mapping,
                    codestream);

            // determine image dimensions at this compressed depth
            Kdu_dims dims = new Kdu_dims();
            // Full-resolution dimensions of the reference component; any region request below is
            // expressed in this frame.
            codestream.Get_dims(colorComponent, dims);
            Kdu_coords imgSize = dims.Access_size();
            Kdu_coords imgPos = dims.Access_pos();
            CoreUtilities.logInfo("image dim = "+imgSize.Get_x()+" , "+
                                  imgSize.Get_y());
            // Converts fractions of the image into pixels. For example, with a 2000x1000 image at
            // origin 0,0 and the region {0.25,0.5},{0.5,0.5}: left = round(0.5*2000) = 1000, top =
            // round(0.25*1000) = 250, width = 1000 and height = 500.
            if (use_absolute_float_region)
            {
                left = Math.round(imgPos.Get_x()+(left_float*imgSize.Get_x()));
                top = Math.round(imgPos.Get_y()+(top_float*imgSize.Get_y()));
                width = Math.round(width_float*imgSize.Get_x());
                height = Math.round(height_float*imgSize.Get_y());
            }
            // Without any region string, the position and size stay as the component's full
            // extent.
            if (use_absolute_int_region|| use_absolute_float_region)
            {
                imgSize.Set_x(width);
                imgSize.Set_y(height);
                imgPos.Set_x(left);
                imgPos.Set_y(top);
            }

            // A null result dimension selects the level-reduction mode; a non-null one selects the
            // target-size mode.
            String resultDim = currentParam.getResultDimension();
            CoreUtilities.logInfo("result image Dimension = "+resultDim);

            boolean useResultDimension = false;
            // Start the decompressor
            decompressor = new Kdu_region_decompressor();
            JPEG2KScaling.Dimensions targetSize = null;
            JPEG2KScaling.RenderedRegion newRegionAbs = null;
            // The position and size are rescaled by the reference expansion factors so that they
            // sit in the same frame as the decompressor's rendered dimensions.
            int x0 = JPEG2KScaling.scalePosition(imgPos.Get_x(),
                    ref_expansion.Get_x(),
                    0);
            int y0 = JPEG2KScaling.scalePosition(imgPos.Get_y(),
                    ref_expansion.Get_y(),
                    0);
            int scaledWidth = JPEG2KScaling.expandDimension(imgSize.Get_x(),
                    ref_expansion.Get_x());
            int scaledHeight = JPEG2KScaling.expandDimension(imgSize.Get_y(),
                    ref_expansion.Get_y());
            // Rendered bounds at level reduction 0 give the full-resolution frame that both modes
            // map their regions from.
            Kdu_dims renderBounds = decompressor.Get_rendered_image_dims(codestream, mapping, -1, 0,
                    ref_expansion, new Kdu_coords(1, 1),
                    max_components);
            JPEG2KScaling.RenderedRegion renderBoundsAbs = new JPEG2KScaling.RenderedRegion(renderBounds.Access_pos().Get_x(),
                    renderBounds.Access_pos().Get_y(),
                    renderBounds.Access_size().Get_x(),
                    renderBounds.Access_size().Get_y());
            JPEG2KScaling.RenderedRegion requestRegion = new JPEG2KScaling.RenderedRegion(x0, y0, scaledWidth,
                    scaledHeight);
            // Until a mode adjusts it, imgPos and imgSize describe the expanded request region.
            imgPos.Set_x(requestRegion.x);
            imgPos.Set_y(requestRegion.y);
            imgSize.Set_x(requestRegion.width);
            imgSize.Set_y(requestRegion.height);

            // In target-size mode the request is first clipped to the full rendered bounds. The
            // decode plan then picks a target size and a level reduction no deeper than the
            // codestream's minimum DWT levels.
            if (resultDim != null)
            {
                // Decode a specified final size.
                JPEG2KScaling.RenderedRegion renderRequestAbs = JPEG2KScaling.intersectRegion(requestRegion,
                        renderBoundsAbs);
                imgPos.Set_x(renderRequestAbs.x);
                imgPos.Set_y(renderRequestAbs.y);
                imgSize.Set_x(renderRequestAbs.width);
                imgSize.Set_y(renderRequestAbs.height);
                int maxSkipFactor = codestream.Get_min_dwt_levels();
                JPEG2KScaling.DecodePlan decodePlan = JPEG2KScaling.createDecodePlan(resultDim,
                        renderRequestAbs.width,
                        renderRequestAbs.height,
                        maxSkipFactor);
                targetSize = decodePlan.target;
                newRegionAbs = renderRequestAbs;
                // Writing the plan back matters here: every later getLevelReductionFactor call in
                // this method, including the ones for the rendered dimensions and for Start, now
                // returns the planned level.
                currentParam.setResultDimension(decodePlan.target.toString());
                currentParam.setLevelReductionFactor(decodePlan.levelReduction);
                useResultDimension = true;
            }
            else
            {
                // In direct mode the caller's level must fall in 0 to Get_min_dwt_levels(); with 5
                // levels, values 0 to 5 pass and 6 or -1 is rejected.
                int requestedSkipFactor = currentParam.getLevelReductionFactor();
                int maxSkipFactor = codestream.Get_min_dwt_levels();
                if (requestedSkipFactor < 0 || requestedSkipFactor > maxSkipFactor)
                {
                    throw new JPEG2KException("Unsupported level reduction");
                }
                // The KduException thrown here is turned into a JPEG2KException by the catch
                // below.
                if (!renderBounds.Contains(dims))
                    throw new KduException("Image request out of bounds.");
                newRegionAbs = requestRegion;
            }

            // compute effective rendered region
            Kdu_dims renderedDims = decompressor.Get_rendered_image_dims(codestream,
                    mapping,
                    -1,
                    currentParam.getLevelReductionFactor(),
                    ref_expansion,
                    new Kdu_coords(1, 1),
                    max_components);
            JPEG2KScaling.RenderedRegion renderedDimsAbs = new JPEG2KScaling.RenderedRegion(renderedDims.Access_pos().Get_x(),
                    renderedDims.Access_pos().Get_y(),
                    renderedDims.Access_size().Get_x(),
                    renderedDims.Access_size().Get_y());
            // When a reduced level is in use but the reported rendered size still equals the full
            // bounds, the reduced frame is derived from the full bounds with reduceRegion instead,
            // so the mapping below scales the region.
            if (useResultDimension && currentParam.getLevelReductionFactor() > 0
                && renderedDimsAbs.width == renderBoundsAbs.width
                && renderedDimsAbs.height == renderBoundsAbs.height)
            {
                renderedDimsAbs = JPEG2KScaling.reduceRegion(renderBoundsAbs,
                        renderBoundsAbs,
                        currentParam.getLevelReductionFactor());
            }
            // Target-size mode maps the region proportionally from the full bounds into the
            // reduced rendered frame; direct mode maps it using only the level reduction factor.
            JPEG2KScaling.RenderedRegion scaledNewRegionAbs = useResultDimension ?
                                                              JPEG2KScaling.mapRegionBetweenBounds(newRegionAbs,
                                                                renderBoundsAbs,
                                                                renderedDimsAbs) :
                                                              JPEG2KScaling.mapDirectLevelRegion(newRegionAbs,
                                                                renderBoundsAbs,
                                                                currentParam.getLevelReductionFactor());
            imgPos.Set_x(scaledNewRegionAbs.x);
            imgPos.Set_y(scaledNewRegionAbs.y);
            imgSize.Set_x(scaledNewRegionAbs.width);
            imgSize.Set_y(scaledNewRegionAbs.height);
            // dims, not imgPos or imgSize, is the region handed to the bounds checks, the pixel
            // buffer sizing and Start, so it must carry the mapped region.
            dims.Access_pos().Set_x(scaledNewRegionAbs.x);
            dims.Access_pos().Set_y(scaledNewRegionAbs.y);
            dims.Access_size().Set_x(scaledNewRegionAbs.width);
            dims.Access_size().Set_y(scaledNewRegionAbs.height);
            // The mapped size is checked against the native detail the request needs, so a level
            // chosen too deep fails instead of returning an undersized image.
            if (useResultDimension &&
                !JPEG2KScaling.decodeMeetsRequiredDetail(scaledNewRegionAbs.width,
                        scaledNewRegionAbs.height,
                        targetSize,
                        newRegionAbs.width,
                        newRegionAbs.height))
            {
                throw new JPEG2KException("Kakadu mapped an IIIF decode below the required native detail");
            }
            // Used only in the log lines below.
            int downscaleForLevelReduction = JPEG2KScaling.reductionDivisor(currentParam.getLevelReductionFactor());
            CoreUtilities.logInfo("ImageSize: x = "+imgSize.Get_x());
            CoreUtilities.logInfo("ImageSize: y = "+imgSize.Get_y());
            CoreUtilities.logInfo("ImagePos: X = "+imgPos.Get_x()+
                                  " , ref_Exp: X = "+
                                  ref_expansion.Get_x()+
                                  " , downscaleForLevelReduction = "+
                                  downscaleForLevelReduction);
            CoreUtilities.logInfo("ImagePos: Y = "+imgPos.Get_y()+
                                  " , ref_Exp: Y = "+
                                  ref_expansion.Get_y()+
                                  " , downscaleForLevelReduction = "+
                                  downscaleForLevelReduction);

            CoreUtilities.logInfo("Image Position: x = "+imgPos.Get_x());
            CoreUtilities.logInfo("Image Position: y = "+imgPos.Get_y());
            CoreUtilities.logInfo("x="+dims.Access_pos().Get_x()+",y="+
                                  dims.Access_pos().Get_y());

            CoreUtilities.logInfo("width="+dims.Access_size().Get_x()+
                                  ",height="+
                                  dims.Access_size().Get_y());
            CoreUtilities.logInfo("LevelReductionFactor="+
                                  currentParam.getLevelReductionFactor());
            CoreUtilities.logInfo("imageSize.Get_x()= "+imgSize.Get_x()+
                                  " ,  imagePosition.Get_x() = "+
                                  imgPos.Get_x());
            CoreUtilities.logInfo("imageSize.Get_y()= "+imgSize.Get_y()+
                                  " ,  imagePosition.Get_y() = "+
                                  imgPos.Get_y());
            CoreUtilities.logInfo("Actual image width= "+
                                  renderedDims.Access_size().Get_x()+
                                  " ,  Actual image height = "+
                                  renderedDims.Access_size().Get_y());


            // finalise region
            if (!renderedDims.Contains(dims))
            {
                // Direct mode treats a region outside the rendered frame as an error. Target-size
                // mode clips it to the frame and fails only when nothing overlaps.
                if (!useResultDimension)
                    throw new KduException("Image request out of bounds.");
                dims = dims.Intersection(renderedDims);
                if (dims == null || dims.Is_empty())
                    throw new JPEG2KException("IIIF image request does not intersect image bounds");
            }

            Kdu_coords decodeSize = dims.Access_size();
            // The detail check is repeated because clipping can shrink the region below what the
            // target size needs.
            if (useResultDimension &&
                !JPEG2KScaling.decodeMeetsRequiredDetail(decodeSize.Get_x(),
                        decodeSize.Get_y(),
                        targetSize,
                        newRegionAbs.width,
                        newRegionAbs.height))
            {
                throw new JPEG2KException("Clipped IIIF decode is below the required native detail");
            }

            // The area must fit an int array and must equal width*height. For example, 4000x4000 =
            // 16,000,000 passes, while 50000x50000 = 2,500,000,000 exceeds Integer.MAX_VALUE and
            // is rejected.
            long decodeArea = dims.Area();
            if (decodeArea <= 0 || decodeArea > Integer.MAX_VALUE)
                throw new JPEG2KException("Rendered image area is invalid");
            int decodedPixelCount = JPEG2KScaling.checkedPixelArea(decodeSize.Get_x(),
                    decodeSize.Get_y());
            if (decodeArea != decodedPixelCount)
                throw new JPEG2KException("Rendered image area is invalid");
            // One packed int per pixel, big enough for the whole region, which is also the pixel
            // limit passed to Process.
            int[] pixelsArray = new int[decodedPixelCount];

            // From here until Finish, processStarted is true, so an exception thrown while
            // processing still gets the decompressor finished in cleanup.
            processStarted = decompressor.Start(codestream,
                    mapping,
                    -1,
                    currentParam.getLevelReductionFactor(),
                    16384,
                    dims,
                    ref_expansion,
                    new Kdu_coords(1, 1),
                    precise,
                    max_components);

            if (!processStarted)
                throw new JPEG2KException("Unable to start Kakadu decompressor");

            CoreUtilities.logInfo("Started kakadu process");

            Kdu_dims newRegion = new Kdu_dims();
            // Process shrinks incompleteRegion as strips complete and reports each new strip in
            // newRegion; it returns false once no region is left.
            Kdu_dims incompleteRegion = new Kdu_dims();
            incompleteRegion.Assign(dims);
            CoreUtilities.logInfo("$$$$>>>Memory Before Process>>>>>"+
                                  "free = "+Runtime.getRuntime().freeMemory()+
                                  " | total = "+Runtime.getRuntime().totalMemory());
            // Decoded ints are stored as RGB; TYPE_INT_RGB ignores their top byte.
            BufferedImage requestedImage = new BufferedImage(decodeSize.Get_x(),decodeSize.Get_y(),BufferedImage.TYPE_INT_RGB);
            // write each decoded strip into the image until nothing is left
            while (decompressor.Process(pixelsArray,
                    dims.Access_pos(),
                    0,
                    0,
                    decodedPixelCount,
                    incompleteRegion,
                    newRegion))
            {
                // The strip lands at the row offset of newRegion from the region's origin, with x
                // always 0. A scan width of decodeSize.Get_x() matches the row gap passed to
                // Process. For example, a strip at y=140 in a region starting at y=100 fills image
                // rows from 40.
                requestedImage.setRGB(0,
                        newRegion.Access_pos().Minus(dims.Access_pos()).Get_y(),
                        newRegion.Access_size().Get_x(),
                        newRegion.Access_size().Get_y(),
                        pixelsArray,
                        0,
                        decodeSize.Get_x());
            }
            CoreUtilities.logInfo("$$$$$>>>Memory After Process>>>>>"+
                                  "free = "+Runtime.getRuntime().freeMemory()+
                                  " | total = "+Runtime.getRuntime().totalMemory());
            // Cleared before Finish so that the cleanup code never calls Finish a second time,
            // whether this call returns false or throws.
            processStarted = false;
            if (!decompressor.Finish())
            {
                throw new JPEG2KException("Kakadu decompressor did not finish successfully");
            }
            CoreUtilities.logInfo("$$$$$>>>Memory Release>>>>>"+
                                  "free = "+Runtime.getRuntime().freeMemory()+
                                  " | total = "+Runtime.getRuntime().totalMemory());
            return requestedImage;

        }
        catch (JPEG2KException je)
        {
            // Rethrown unchanged so the generic handler below does not wrap it a second time.
            throw je;
        }
        catch (KduException kdue)
        {
            // Covers Kakadu failures and the out-of-bounds KduExceptions thrown above.
            throw new JPEG2KException(kdue);
        }
        catch (Exception e)
        {
            throw new JPEG2KException(e);
        }
        finally
        {
            // Clean up
            if (processStarted && decompressor != null)
            {
                try
                {
                    decompressor.Finish();
                }
                catch (Throwable te)
                {
                    CoreUtilities.logError("Unable to finish Kakadu decompressor during cleanup: "+te);
                }
            }
            if (decompressor != null)
            {
                try
                {
                    // The native decompressor is destroyed whether or not a decode ever started.
                    decompressor.Native_destroy();
                }
                catch (Throwable te)
                {
                    CoreUtilities.logError("Unable to destroy Kakadu decompressor during cleanup: "+te);
                }
            }
            try
            {
                // The codestream is destroyed before the sources it reads from are closed, and the
                // JP2 source is closed before the family source underneath it.
                if (codestream != null && codestream.Exists())
                    codestream.Destroy();
            }
            catch (Throwable te)
            {
                CoreUtilities.logError("Unable to destroy Kakadu codestream during cleanup: "+te);
            }
            try
            {
                if (inputJp2 != null && inputJp2.Exists())
                    inputJp2.Close();
            }
            catch (Throwable te)
            {
                CoreUtilities.logError("Unable to close JP2 input during cleanup: "+te);
            }
            try
            {
                if (src != null && src.Exists())
                    src.Close();
            }
            catch (Throwable te)
            {
                CoreUtilities.logError("Unable to close codestream input during cleanup: "+te);
            }
            try
            {
                if (fsrc != null && fsrc.Exists())
                    fsrc.Close();
            }
            catch (Throwable te)
            {
                CoreUtilities.logError("Unable to close JP2 family input during cleanup: "+te);
            }
            CoreUtilities.logInfo("$$$$$>>>Memory Finally at the end>>>>>"+
                                  "free = "+Runtime.getRuntime().freeMemory()+
                                  " | total = "+Runtime.getRuntime().totalMemory());
        } // end of try...catch...finally
    }// end of decodeAsBufferedImage method


    /**
     * Opens the file the same way decodeAsBufferedImage does, but with true as the second Open
     * argument, and opens the caller's inputJp2 in the JP2 case. The caller owns the returned
     * source and must close it; for a raw codestream, inputJp2 is left unopened.
     */
    private Kdu_compressed_source readSource(Jp2_source inputJp2) throws KduException
    {
        Kdu_compressed_source input = null;
        Kdu_simple_file_source src = new Kdu_simple_file_source();
        Jp2_family_src fsrc = new Jp2_family_src();
        if (check_jp2_compatible_suffix(sourceFile))
        {
            Jp2_locator loc = new Jp2_locator();
            fsrc.Open(sourceFile, true);
            inputJp2.Open(fsrc, loc);
            inputJp2.Read_header();
            input = inputJp2;
        }
        else
        {
            src.Open(sourceFile, true);
            input = src;
        }
        return input;
    }

    /*************************************************************************************
     * Returns true if the file name has a JP2 or JPX suffix.
     *************************************************************************************/
    private static boolean check_jp2_compatible_suffix(String fileName)
    {
        // Upper-casing makes the check case-insensitive, so "a.jp2" and "A.Jpx" both count as
        // JP2-family names.
        String fName = fileName.toUpperCase();
        return fName.endsWith("JP2") || fName.endsWith("JPX");
    }
    
    /*************************************************************************************
     * Determines the expansion factors for the reference component relative to the
     * smallest sub-sampling among the mapped channels.
     *************************************************************************************/
    static private Kdu_coords determine_reference_expansion(int first_component,
            Kdu_channel_mapping mapping,
            Kdu_codestream codestream) throws KduException
    {
        // to determine the 0th component's sub-sampling factor.
        Kdu_coords sub, min_sub;
        // Example: component 0 sub-sampled (2,2) and another channel at (1,1) give min_sub (1,1)
        // and ref (2,2). Because min_sub starts from sub, each factor of ref is at least 1.
        sub = new Kdu_coords();
        Kdu_coords s = new Kdu_coords();
        codestream.Get_subsampling(first_component, sub);
        min_sub = new Kdu_coords();
        min_sub.Assign(sub);
        int access_mode = 1;
        int c;
        for (c = 0; c < mapping.Get_num_channels(); c++)
        {
            codestream.Get_subsampling(mapping.Get_source_component(c), s);
            if (s.Get_x() < min_sub.Get_x())
                min_sub.Set_x(s.Get_x());
            if (s.Get_y() < min_sub.Get_y())
                min_sub.Set_y(s.Get_y());
        }
        CoreUtilities.logInfo(sub.Get_x()+" / "+min_sub.Get_x());
        Kdu_coords ref = new Kdu_coords();
        ref.Set_x(sub.Get_x()/min_sub.Get_x());
        ref.Set_y(sub.Get_y()/min_sub.Get_y());
        // Each channel's sub-sampling times ref must be a multiple of the reference's. With sub
        // (2,2) and min_sub (2,2), ref is (1,1), so a channel at (3,3) gives 3 % 2 != 0 and
        // triggers the fallback.
        for (c = 0; c < mapping.Get_num_channels(); c++)
        {
            codestream.Get_subsampling(mapping.Get_source_component(c), s);
            if (((s.Get_x()*ref.Get_x())%sub.Get_x()) != 0 ||
                ((s.Get_y()*ref.Get_y())%sub.Get_y()) != 0)
            {
                Kdu_global.Kdu_print_error("The supplied JP2 file contains colour channels whose "+
                                           "sub-sampling factors are not integer multiples of one another.");
                // The fallback restricts the codestream to a single component starting at 0 and
                // reconfigures the caller's mapping object, so decodeAsBufferedImage then renders
                // that one colour channel with no expansion.
                codestream.Apply_input_restrictions(0,
                        1,
                        0,
                        0, // Use min dwt levels
                        null, // Default region of interest
                        access_mode);
                mapping.Configure(codestream); // Re-configure for the single
                                               // colour reproduction
                ref = new Kdu_coords(1, 1);
            }
        }
        return ref;
    }

} // end of JPEG2KImageDecoderKDU class
